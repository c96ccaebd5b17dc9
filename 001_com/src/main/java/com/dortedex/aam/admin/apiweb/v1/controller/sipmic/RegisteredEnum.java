/*
 * Registration states reported for a device, written by constant name.
 */
package com.dortedex.aam.admin.apiweb.v1.controller.sipmic;

/**
 * Registration state of a SIP microphone.
 */
public enum RegisteredEnum {
    REGISTERED,
    UNREGISTERED,
    INCOMPATIBLE_USER_AGENT
}
