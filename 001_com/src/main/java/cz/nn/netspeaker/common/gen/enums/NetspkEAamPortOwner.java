/*
 * Enumerates the two port owner kinds, each with a fixed integer code and its own name as text.
 */
package cz.nn.netspeaker.common.gen.enums;

import cz.nn.common.persistence.enums.HasCode;

import lombok.Getter;

/**
 * Owner kind of a port, passed to the port functions.
 */
@Getter
public enum NetspkEAamPortOwner implements HasCode {

    RTP_ENDPOINT(0, "RTP_ENDPOINT"),
    SIP(1, "SIP");

    /**
     * Set once per constant; Lombok generates getCode() and getMn() for the two fields.
     */
    private final int code;
    private final String mn;

    NetspkEAamPortOwner(int code, String mn) {
        this.code = code;
        this.mn = mn;
    }

}
