package cz.nn.netspeaker.common.gen.enums;

import cz.nn.common.persistence.enums.HasCode;

import lombok.Getter;

/**
 * Mode of a device source input, stored in aam_dev_source_input.mode. No mode is named by
 * the server.
 */
@Getter
public enum NetspkEAamInputMode implements HasCode {

    ;

    private final int code;
    private final String mn;

    NetspkEAamInputMode(int code, String mn) {
        this.code = code;
        this.mn = mn;
    }

}
