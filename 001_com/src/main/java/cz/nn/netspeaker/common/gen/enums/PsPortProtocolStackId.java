/*
 * Holds one protocol stack kind, SIP_STACK, with fixed code 0 and its name as text.
 */
package cz.nn.netspeaker.common.gen.enums;

import cz.nn.common.persistence.enums.HasCode;

import lombok.Getter;

/**
 * Protocol stack of a port.
 */
@Getter
public enum PsPortProtocolStackId implements HasCode {

    SIP_STACK(0, "SIP_STACK");

    /**
     * Final, set by the constructor.
     */
    private final int code;
    private final String mn;

    PsPortProtocolStackId(int code, String mn) {
        this.code = code;
        this.mn = mn;
    }

}
