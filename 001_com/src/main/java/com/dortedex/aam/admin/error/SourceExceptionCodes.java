/*
 * Error codes raised while handling sources. They cover items, library entries and payload types
 * that are missing or belong elsewhere, sources of the wrong kind, multiple zone sources, missing
 * sessions and refused zone changes. Each constant stores its template, and getMessage returns it
 * unformatted.
 */
package com.dortedex.aam.admin.error;

import cz.nn.common.spring.web.error.ExceptionCodes;

/**
 * Errors of sources. Placeholders are positional.
 */
public enum SourceExceptionCodes implements ExceptionCodes {
    AXIS_AAM_ITEM_NOT_PART_OF_SOURCE("Item [{0}] is not part of source [{1}]."),
    AXIS_AAM_LIBRARY_ITEM_NOT_FOUND("Library item [{0}] not found."),
    AXIS_AAM_MANY_PROP_SOURCES("Source [{0}] has more than one zone source."),
    /**
     * Carries no placeholder, so no arguments are needed.
     */
    AXIS_AAM_PARENT_SOURCE_NOT_RTP("Source is not an RTP source."),
    /**
     * The message asks the client to repeat the request once priorities have changed, not to
     * correct its input.
     */
    AXIS_AAM_PRIORITIES_RENUMBERED("Priorities were renumbered, please repeat the request."),
    AXIS_AAM_RTP_PAYLOAD_NOT_BELONGS_TO_SOURCE("RTP payload type [{0}] does not belong to source [{1}]."),
    AXIS_AAM_SESSION_NOT_FOUND("Session of zone property [{0}] and source [{1}] not found."),
    AXIS_AAM_SOURCEZONE_ASSIGN_FAILED("Zones of a source cannot be changed by this request."),
    AXIS_AAM_SOURCE_NOT_PLAYLIST("Source [{0}] is not a playlist.");

    private final String message;

    SourceExceptionCodes(String message) {
        this.message = message;
    }

    @Override
    public String getMessage() {
        return message;
    }
}
