/*
 * Error codes for reading operating system users and groups: a general failure to get data, and a
 * missing group, neither taking arguments.
 */
package com.dortedex.aam.admin.error;

import cz.nn.common.spring.web.error.ExceptionCodes;

/**
 * Errors of reading users and groups of the operating system.
 */
public enum UserManagementExceptionCodes implements ExceptionCodes {
    AXIS_AAM_FAILED_TO_GET_DATA_FROM_OS("Failed to get data from the operating system."),
    AXIS_AAM_GROUP_NOT_FOUND("Group not found.");

    private final String message;

    UserManagementExceptionCodes(String message) {
        this.message = message;
    }

    @Override
    public String getMessage() {
        return message;
    }
}
