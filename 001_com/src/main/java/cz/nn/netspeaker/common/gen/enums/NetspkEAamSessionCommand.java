/*
 * Pairs the two session commands with fixed codes 0 and 1 and their names as text.
 */
package cz.nn.netspeaker.common.gen.enums;

import cz.nn.common.persistence.enums.HasCode;

import lombok.Getter;

/**
 * Session command, stored in aam_maintenance.int1 of a CONTROL_SCHED_SESSION command.
 */
@Getter
public enum NetspkEAamSessionCommand implements HasCode {

    PLAY(0, "PLAY"),
    STOP(1, "STOP");

    /**
     * Read through the Lombok getter getCode().
     */
    private final int code;
    private final String mn;

    NetspkEAamSessionCommand(int code, String mn) {
        this.code = code;
        this.mn = mn;
    }

}
