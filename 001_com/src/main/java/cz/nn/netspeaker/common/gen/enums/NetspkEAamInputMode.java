/*
 * Enumerates the two source input modes with fixed integer codes and text names, both read through
 * Lombok getters.
 */
package cz.nn.netspeaker.common.gen.enums;

import cz.nn.common.persistence.enums.HasCode;

import lombok.Getter;

/**
 * Mode of a device source input, stored in aam_dev_source_input.mode and sent as the bridge's
 * mode.
 */
@Getter
public enum NetspkEAamInputMode implements HasCode {

    STANDARD(0, "STANDARD"),
    INTERCOM(1, "INTERCOM");

    private final int code;
    private final String mn;

    /**
     * Runs once per constant when the enum loads; both arguments come from the constant
     * declarations above.
     */
    NetspkEAamInputMode(int code, String mn) {
        this.code = code;
        this.mn = mn;
    }

}
