/*
 * Two SIP microphone errors: one for a microphone not found, one for a function number it lacks.
 * The microphone sits at {1} in the first message but at {0} in the second.
 */
package com.dortedex.aam.admin.error;

import cz.nn.common.spring.web.error.ExceptionCodes;

/**
 * Errors of SIP microphones; {0}/{1} are the function number and the MAC address.
 */
public enum SipMicExceptionCodes implements ExceptionCodes {
    AXIS_AAM_ACCESSORY_CONTROL_NUM_NOT_FOUND("Function [{0}] not found on SIP MIC [{1}]."),
    AXIS_AAM_SIP_MIC_NOT_FOUND("SIP MIC [{0}] not found.");

    private final String message;

    SipMicExceptionCodes(String message) {
        this.message = message;
    }

    @Override
    public String getMessage() {
        return message;
    }
}
