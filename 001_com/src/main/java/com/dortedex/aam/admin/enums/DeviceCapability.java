/*
 * Three fixed capabilities a device model may have.
 */
package com.dortedex.aam.admin.enums;

/**
 * Capabilities of a device model, derived by DeviceUtil from its outputs, strobe and display.
 */
public enum DeviceCapability {
    AUDIO,
    STROBE,
    DISPLAY
}
