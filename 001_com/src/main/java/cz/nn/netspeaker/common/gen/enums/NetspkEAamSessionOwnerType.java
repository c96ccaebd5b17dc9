/*
 * Enumerates the three session owner kinds with fixed codes 0 to 2 and their names as text.
 */
package cz.nn.netspeaker.common.gen.enums;

import cz.nn.common.persistence.enums.HasCode;

import lombok.Getter;

/**
 * Owner kind of a session, stored in aam_session.ownertype.
 */
@Getter
public enum NetspkEAamSessionOwnerType implements HasCode {

    SCHEDULER(0, "SCHEDULER"),
    QUEUE(1, "QUEUE"),
    SIP_USER(2, "SIP_USER");

    /**
     * Final and given per constant, so moving a declaration would not change it.
     */
    private final int code;
    private final String mn;

    NetspkEAamSessionOwnerType(int code, String mn) {
        this.code = code;
        this.mn = mn;
    }

}
