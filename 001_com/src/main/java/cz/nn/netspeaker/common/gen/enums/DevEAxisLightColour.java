/*
 * Declares no constants, so values() is empty and the constructor is never called; @Getter still
 * generates getCode() and getMn().
 */
package cz.nn.netspeaker.common.gen.enums;

import cz.nn.common.persistence.enums.HasCode;

import lombok.Getter;

/**
 * Colours of a light profile. No colour is named by the server.
 */
@Getter
public enum DevEAxisLightColour implements HasCode {

    ;

    private final int code;
    private final String mn;

    DevEAxisLightColour(int code, String mn) {
        this.code = code;
        this.mn = mn;
    }

}
