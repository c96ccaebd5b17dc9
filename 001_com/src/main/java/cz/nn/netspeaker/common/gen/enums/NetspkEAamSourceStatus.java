/*
 * Enumerates the five session statuses, coded 0 to 4 in declaration order, with text names.
 */
package cz.nn.netspeaker.common.gen.enums;

import cz.nn.common.persistence.enums.HasCode;

import lombok.Getter;

/**
 * Status of a session, stored in aam_session.status.
 */
@Getter
public enum NetspkEAamSourceStatus implements HasCode {

    OPEN(0, "OPEN"),
    STREAMING(1, "STREAMING"),
    READY(2, "READY"),
    DISABLED(3, "DISABLED"),
    INACTIVE(4, "INACTIVE");

    private final int code;
    private final String mn;

    NetspkEAamSourceStatus(int code, String mn) {
        this.code = code;
        this.mn = mn;
    }

}
