/*
 * Codes are 0 and 2 with no constant for 1, so a stored 1 matches neither state; @Getter exposes
 * code and mnemonic.
 */
package cz.nn.netspeaker.common.gen.enums;

import cz.nn.common.persistence.enums.HasCode;

import lombok.Getter;

/**
 * State of an engine command, stored in aam_maintenance.state. IDLE is 0, a finished
 * command; RUN is 2, the state in which a test tone is reported as playing.
 */
@Getter
public enum NetspkEAamCommandState implements HasCode {

    IDLE(0, "IDLE"),
    RUN(2, "RUN");

    private final int code;
    private final String mn;

    NetspkEAamCommandState(int code, String mn) {
        this.code = code;
        this.mn = mn;
    }

}
