/*
 * Pairs the two temporary object kinds with fixed codes 0 and 1 and their names as text.
 */
package cz.nn.netspeaker.common.gen.enums;

import cz.nn.common.persistence.enums.HasCode;

import lombok.Getter;

/**
 * Kind of a temporary object, stored by AamTemporaryUtil.
 */
@Getter
public enum NetspkEAamTemporaryType implements HasCode {

    DEV_SOURCE(0, "DEV_SOURCE"),
    DEV_SOURCE_REF(1, "DEV_SOURCE_REF");

    /**
     * Exposed by Lombok as getCode(); final, so it cannot change after construction.
     */
    private final int code;
    private final String mn;

    NetspkEAamTemporaryType(int code, String mn) {
        this.code = code;
        this.mn = mn;
    }

}
