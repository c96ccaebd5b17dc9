/*
 * Enumerates the login and logout events with fixed codes 0 and 1 and text names.
 */
package cz.nn.netspeaker.common.gen.enums;

import cz.nn.common.persistence.enums.HasCode;

import lombok.Getter;

/**
 * User event written to the login history.
 */
@Getter
public enum NetspkEAamUserEvent implements HasCode {

    LOGIN(0, "LOGIN"),
    LOGOUT(1, "LOGOUT");

    /**
     * The generated getter getCode() returns this value.
     */
    private final int code;
    private final String mn;

    NetspkEAamUserEvent(int code, String mn) {
        this.code = code;
        this.mn = mn;
    }

}
