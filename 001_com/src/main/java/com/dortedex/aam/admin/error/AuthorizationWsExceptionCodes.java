/*
 * Two subscription errors: one for a topic the user may not subscribe to, one for a topic that
 * does not exist. Each returns its fixed template from getMessage.
 */
package com.dortedex.aam.admin.error;

import cz.nn.common.spring.web.error.ExceptionCodes;

/**
 * Errors of STOMP subscriptions; {0} is the destination.
 */
public enum AuthorizationWsExceptionCodes implements ExceptionCodes {
    AXIS_AAM_TOPIC_FORBIDDEN("Subscription to topic [{0}] is forbidden."),
    AXIS_AAM_TOPIC_DOES_NOT_EXISTS("Topic [{0}] does not exist.");

    private final String message;

    AuthorizationWsExceptionCodes(String message) {
        this.message = message;
    }

    @Override
    public String getMessage() {
        return message;
    }
}
