package com.dortedex.aam.admin.error;

import cz.nn.common.spring.web.error.ExceptionCodes;

/**
 * Errors of zones; {0} is the zone or zone source id.
 */
public enum ZoneExceptionCodes implements ExceptionCodes {
    AXIS_AAM_PROPERTIES_FOR_ZONE_NOT_FOUND("Properties for zone [{0}] not found."),
    AXIS_AAM_ZONE_SOURCE_NOT_EXISTS("Zone source [{0}] does not exist.");

    private final String message;

    ZoneExceptionCodes(String message) {
        this.message = message;
    }

    @Override
    public String getMessage() {
        return message;
    }
}
