/*
 * Enumerates five port states coded 0 to 4 in declaration order, each with a text name.
 */
package cz.nn.netspeaker.common.gen.enums;

import cz.nn.common.persistence.enums.HasCode;

import lombok.Getter;

/**
 * State of a port, stored in ps_port_info.stateattr; the names SipServerJson documents.
 */
@Getter
public enum PsPortStateAttr implements HasCode {

    /**
     * OFF takes code 0 and ACTIVE the highest, 4; codes match ordinals throughout.
     */
    OFF(0, "OFF"),
    CONFIG(1, "CONFIG"),
    READY(2, "READY"),
    ERROR(3, "ERROR"),
    ACTIVE(4, "ACTIVE");

    private final int code;
    private final String mn;

    PsPortStateAttr(int code, String mn) {
        this.code = code;
        this.mn = mn;
    }

}
