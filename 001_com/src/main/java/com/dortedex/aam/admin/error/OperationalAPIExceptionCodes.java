/*
 * Operational API error code whose message lists the supported codec configurations in its one
 * placeholder.
 */
package com.dortedex.aam.admin.error;

import cz.nn.common.spring.web.error.ExceptionCodes;

/**
 * Errors of the operational API; {0} describes what the codec supports.
 */
public enum OperationalAPIExceptionCodes implements ExceptionCodes {
    UNSUPPORTED_CODEC_CONFIGURATION("Unsupported codec configuration. Supported: [{0}]");

    private final String message;

    OperationalAPIExceptionCodes(String message) {
        this.message = message;
    }

    @Override
    public String getMessage() {
        return message;
    }
}
