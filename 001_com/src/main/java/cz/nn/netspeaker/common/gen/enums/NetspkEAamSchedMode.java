/*
 * Enumerates the three scheduled-event start modes, coded 0 to 2, each with a text copy of its
 * name.
 */
package cz.nn.netspeaker.common.gen.enums;

import cz.nn.common.persistence.enums.HasCode;

import lombok.Getter;

/**
 * Start mode of a scheduled event, stored in aam_sched_event.mode.
 */
@Getter
public enum NetspkEAamSchedMode implements HasCode {

    AUTO(0, "AUTO"),
    AUTO_RESET(1, "AUTO_RESET"),
    MANUAL_RESET(2, "MANUAL_RESET");

    /**
     * Assigned explicitly per constant, independent of where the constant is declared.
     */
    private final int code;
    private final String mn;

    NetspkEAamSchedMode(int code, String mn) {
        this.code = code;
        this.mn = mn;
    }

}
