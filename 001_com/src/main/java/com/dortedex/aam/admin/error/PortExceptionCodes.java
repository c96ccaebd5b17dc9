/*
 * Error codes for port clashes, failed SIP server port suggestions and unsupported protocols, each
 * holding its message template.
 */
package com.dortedex.aam.admin.error;

import cz.nn.common.spring.web.error.ExceptionCodes;

/**
 * Errors of port checks and suggestions.
 */
public enum PortExceptionCodes implements ExceptionCodes {
    AXIS_AAM_PORT_CLASH("Port clashes with a port already in use."),
    AXIS_AAM_SIP_SERVER_SUGGESTION_FAILED("No free ports found for a SIP server."),
    /**
     * Takes two arguments in order: the rejected protocol, then the supported ones.
     */
    AXIS_AAM_UNSUPPORTED_PROTOCOL("Unsupported protocol [{0}]. Supported are only: [{1}]");

    private final String message;

    PortExceptionCodes(String message) {
        this.message = message;
    }

    @Override
    public String getMessage() {
        return message;
    }
}
