/*
 * Holds a single destination kind, so code 0 is the only value that maps to a constant; @Getter
 * exposes code and mnemonic.
 */
package cz.nn.netspeaker.common.gen.enums;

import cz.nn.common.persistence.enums.HasCode;

import lombok.Getter;

/**
 * Destination kind of a routing number, stored in cct_routers_number.dest_type.
 */
@Getter
public enum CcEDestType implements HasCode {

    USER(0, "USER");

    private final int code;
    private final String mn;

    CcEDestType(int code, String mn) {
        this.code = code;
        this.mn = mn;
    }

}
