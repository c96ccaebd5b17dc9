/*
 * Pairs each result family with a fixed int code and a mnemonic equal to its name, read through
 * the getCode() and getMn() that @Getter generates.
 */
package cz.nn.netspeaker.common.gen.enums;

import cz.nn.common.persistence.enums.HasCode;

import lombok.Getter;

/**
 * Kind of result_id stored beside it in result_type. GENERAL is 0, the value the server
 * writes for a healthy library item.
 */
@Getter
public enum AppEResultType implements HasCode {

    GENERAL(0, "GENERAL"),
    MEDIA(1, "MEDIA"),
    FS(2, "FS");

    private final int code;
    private final String mn;

    AppEResultType(int code, String mn) {
        this.code = code;
        this.mn = mn;
    }

}
