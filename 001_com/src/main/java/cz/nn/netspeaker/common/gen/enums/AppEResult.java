/*
 * Maps each engine result to a fixed int code and a mnemonic equal to its name; @Getter generates
 * getCode() and getMn().
 */
package cz.nn.netspeaker.common.gen.enums;

import cz.nn.common.persistence.enums.HasCode;

import lombok.Getter;

/**
 * Result of an engine request, stored in result_id when result_type is GENERAL.
 * OK is 0: the server itself resets a healthy library item to result 0/0.
 */
@Getter
public enum AppEResult implements HasCode {

    OK(0, "OK"),
    UNKNOWN(1, "UNKNOWN"),
    NOT_FOUND(2, "NOT_FOUND"),
    /**
     * DISABLED at 3 ends a run of codes from 0 to 3 with no gaps.
     */
    DISABLED(3, "DISABLED");

    private final int code;
    private final String mn;

    AppEResult(int code, String mn) {
        this.code = code;
        this.mn = mn;
    }

}
