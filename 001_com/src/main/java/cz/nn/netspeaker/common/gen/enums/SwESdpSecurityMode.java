/*
 * Enumerates three SRTP modes coded 0 to 2 in declaration order, each with its name as text.
 */
package cz.nn.netspeaker.common.gen.enums;

import cz.nn.common.persistence.enums.HasCode;

import lombok.Getter;

/**
 * SRTP mode, stored in sip_stack_cfg.sdp_srtpmode; the names SipServerJson documents.
 */
@Getter
public enum SwESdpSecurityMode implements HasCode {

    DISABLE(0, "DISABLE"),
    ENABLE(1, "ENABLE"),
    DEMAND(2, "DEMAND");

    /**
     * Codes equal ordinals here, e.g. DEMAND is third in the list with code 2.
     */
    private final int code;
    private final String mn;

    SwESdpSecurityMode(int code, String mn) {
        this.code = code;
        this.mn = mn;
    }

}
