/*
 * Three fixed audio setting kinds a device model may offer.
 */
package com.dortedex.aam.admin.enums;

/**
 * Audio settings a device model supports, derived by DeviceUtil from its input types and caps.
 */
public enum AudioSettingCapability {
    DEVICE_SOURCE,
    ECHO_CANCELLATION,
    AUTOMATIC_GAIN_CONTROL
}
