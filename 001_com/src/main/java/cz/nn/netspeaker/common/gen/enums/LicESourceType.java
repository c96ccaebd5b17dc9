/*
 * Declares no constants, so values() is empty and no code maps to a kind; the constructor and
 * getters are never reached.
 */
package cz.nn.netspeaker.common.gen.enums;

import cz.nn.common.persistence.enums.HasCode;

import lombok.Getter;

/**
 * Kind of an installed licence source. No kind is named by the server.
 */
@Getter
public enum LicESourceType implements HasCode {

    ;

    private final int code;
    private final String mn;

    LicESourceType(int code, String mn) {
        this.code = code;
        this.mn = mn;
    }

}
