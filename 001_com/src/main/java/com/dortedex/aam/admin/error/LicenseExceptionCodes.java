/*
 * Licence error code with a single fixed message that has no placeholders, returned as is by
 * getMessage.
 */
package com.dortedex.aam.admin.error;

import cz.nn.common.spring.web.error.ExceptionCodes;

/**
 * Errors of licence files.
 */
public enum LicenseExceptionCodes implements ExceptionCodes {
    AXIS_AAM_LICENSE_INVALID("License is invalid.");

    private final String message;

    LicenseExceptionCodes(String message) {
        this.message = message;
    }

    @Override
    public String getMessage() {
        return message;
    }
}
