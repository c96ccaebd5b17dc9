/*
 * Codes are not contiguous: 1 and 2 are followed directly by 12 and 13, and no constant carries 3
 * to 11. @Getter exposes code and mnemonic.
 */
package cz.nn.netspeaker.common.gen.enums;

import cz.nn.common.persistence.enums.HasCode;

import lombok.Getter;

/**
 * Engine command, stored in aam_maintenance.command. 12 and 13 are the codes
 * MaintenanceNotificationProducer handles: the used-port refresh and the test tone.
 */
@Getter
public enum NetspkEAamCommand implements HasCode {

    CONTROL_SCHED_SESSION(1, "CONTROL_SCHED_SESSION"),
    IDENTIFY_ACCESSORY(2, "IDENTIFY_ACCESSORY"),
    UPDATE_USED_PORTS(12, "UPDATE_USED_PORTS"),
    TEST_TONE(13, "TEST_TONE");

    private final int code;
    private final String mn;

    NetspkEAamCommand(int code, String mn) {
        this.code = code;
        this.mn = mn;
    }

}
