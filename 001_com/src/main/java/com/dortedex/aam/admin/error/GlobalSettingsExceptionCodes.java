/*
 * Error codes for global settings: the missing computer ID, licences that are missing, unprocessed
 * or rejected, a username given without its password, occupied ports, and a username already
 * taken. Each constant stores its message template, and getMessage returns it unchanged.
 */
package com.dortedex.aam.admin.error;

import cz.nn.common.spring.web.error.ExceptionCodes;

/**
 * Errors of global settings; only the licence status code takes an argument, the state.
 */
public enum GlobalSettingsExceptionCodes implements ExceptionCodes {
    AXIS_AAM_COMPUTER_ID_NOT_FOUND("Computer ID not found."),
    AXIS_AAM_LICENSE_NOT_FOUND("License not found."),
    AXIS_AAM_LICENSE_NOT_PROCESSED("License was not processed."),
    AXIS_AAM_LICENSE_STATUS("License was rejected with state [{0}]."),
    AXIS_AAM_PASSWORD_MUST_BE_SET("Password must be set together with the username."),
    AXIS_AAM_PORTS_OCCUPIED("Ports are already in use."),
    AXIS_AAM_USERNAME_TAKEN("Username is already taken.");

    private final String message;

    GlobalSettingsExceptionCodes(String message) {
        this.message = message;
    }

    @Override
    public String getMessage() {
        return message;
    }
}
