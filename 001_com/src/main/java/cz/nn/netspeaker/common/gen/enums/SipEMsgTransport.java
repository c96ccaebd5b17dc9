/*
 * Enumerates three SIP transports coded 0 to 2; no constant carries code -1.
 */
package cz.nn.netspeaker.common.gen.enums;

import cz.nn.common.persistence.enums.HasCode;

import lombok.Getter;

/**
 * SIP transport, stored in the *_transport columns; -1 there means none.
 */
@Getter
public enum SipEMsgTransport implements HasCode {

    UDP(0, "UDP"),
    TCP(1, "TCP"),
    TLS(2, "TLS");

    /**
     * Codes match ordinals here, as they run 0 to 2 in declaration order.
     */
    private final int code;
    private final String mn;

    SipEMsgTransport(int code, String mn) {
        this.code = code;
        this.mn = mn;
    }

}
