/*
 * Agenda error codes implementing ExceptionCodes; the single constant keeps a fixed message with
 * no placeholders, which getMessage returns unchanged.
 */
package com.dortedex.aam.admin.error;

import cz.nn.common.spring.web.error.ExceptionCodes;

/**
 * Errors of the agenda (running scheduler events).
 */
public enum AgendaExceptionCodes implements ExceptionCodes {
    AXIS_AAM_NOT_MULTISOURCE_EVENT("The event does not play a set of sources, so no source can be selected.");

    private final String message;

    AgendaExceptionCodes(String message) {
        this.message = message;
    }

    @Override
    public String getMessage() {
        return message;
    }
}
