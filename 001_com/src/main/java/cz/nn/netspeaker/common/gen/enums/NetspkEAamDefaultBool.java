/*
 * Enumerates a three-state flag whose codes are set explicitly rather than taken from declaration
 * order.
 */
package cz.nn.netspeaker.common.gen.enums;

import cz.nn.common.persistence.enums.HasCode;

import lombok.Getter;

/**
 * Three-state flag: FALSE 0, TRUE 1, DEFAULT -1, the same codes apisite Utils.bool2code
 * writes into the same columns.
 */
@Getter
public enum NetspkEAamDefaultBool implements HasCode {

    /**
     * Ordinal is always code plus one here, e.g. TRUE has ordinal 2 and code 1, so ordinal()
     * cannot stand in for getCode().
     */
    DEFAULT(-1, "DEFAULT"),
    FALSE(0, "FALSE"),
    TRUE(1, "TRUE");

    private final int code;
    private final String mn;

    NetspkEAamDefaultBool(int code, String mn) {
        this.code = code;
        this.mn = mn;
    }

}
