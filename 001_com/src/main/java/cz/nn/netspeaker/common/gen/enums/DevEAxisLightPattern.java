/*
 * Has one pattern, BLINK with code 0; @Getter generates getCode() and getMn() for the pair.
 */
package cz.nn.netspeaker.common.gen.enums;

import cz.nn.common.persistence.enums.HasCode;

import lombok.Getter;

/**
 * Pattern of a light profile.
 */
@Getter
public enum DevEAxisLightPattern implements HasCode {

    BLINK(0, "BLINK");

    private final int code;
    private final String mn;

    DevEAxisLightPattern(int code, String mn) {
        this.code = code;
        this.mn = mn;
    }

}
