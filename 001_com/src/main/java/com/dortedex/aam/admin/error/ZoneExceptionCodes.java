/*
 * Defines the error codes for zone operations, each paired with a message template whose numbered
 * braces are positions for arguments. getMessage returns that template unchanged to the
 * ExceptionCodes contract. Most templates take one argument, but a few take two or three and some
 * are not zone ids at all.
 */
package com.dortedex.aam.admin.error;

import cz.nn.common.spring.web.error.ExceptionCodes;

/**
 * Errors of zones; {0} is the zone or zone source id.
 */
public enum ZoneExceptionCodes implements ExceptionCodes {
    AXIS_AAM_PROPERTIES_FOR_ZONE_NOT_FOUND("Properties for zone [{0}] not found."),
    AXIS_AAM_ZONE_SOURCE_NOT_EXISTS("Zone source [{0}] does not exist."),
    AXIS_AAM_ZONE_NOT_FOUND("Zone [{0}] not found."),
    /**
     * Takes two arguments: {0} is the zone and {1} the type it was expected to have.
     */
    AXIS_AAM_ZONE_TYPE_INVALID("Zone [{0}] is not of type {1}."),
    AXIS_AAM_ZONE_PARENT_INVALID("Zone [{0}] cannot be the parent zone."),
    /**
     * Here {0} is the level limit, not a zone or source id.
     */
    AXIS_AAM_MAX_ZONES_LEVELS_REACHED("Maximum levels number {0} would exceed"),
    AXIS_AAM_ZONE_SINK_NOT_FOUND("Sink [{0}] does not exist."),
    AXIS_AAM_ZONE_PATCH_FAILED("Patch of zone [{0}] failed: {1}"),
    /**
     * {0} is the source and {1} the zone it is already assigned to, so arguments must be given in
     * that order.
     */
    AXIS_AAM_ZONE_SOURCE_ALREADY_ASSIGNED("Source [{0}] is already assigned to zone [{1}]."),
    AXIS_AAM_ZONE_VOLUME_NOT_FOUND("Zone [{0}] has no volume of category {1}."),
    /**
     * {0} is the gain, and {1} and {2} are the lower and upper bounds, so three arguments are
     * needed.
     */
    AXIS_AAM_ZONE_VOLUME_OUT_OF_RANGE("Gain {0} is out of range [{1}, {2}].");

    /**
     * Fixed per constant by the constructor.
     */
    private final String message;

    ZoneExceptionCodes(String message) {
        this.message = message;
    }

    @Override
    public String getMessage() {
        return message;
    }
}
