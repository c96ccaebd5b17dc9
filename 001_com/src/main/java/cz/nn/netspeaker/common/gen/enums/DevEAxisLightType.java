/*
 * Codes 0 and 1 choose between the two LED groups; @Getter generates getCode() and getMn() for
 * each constant.
 */
package cz.nn.netspeaker.common.gen.enums;

import cz.nn.common.persistence.enums.HasCode;

import lombok.Getter;

/**
 * LEDs a light profile drives: the audio LEDs or the signaling LEDs.
 */
@Getter
public enum DevEAxisLightType implements HasCode {

    AUDIO(0, "AUDIO"),
    SIGNALING(1, "SIGNALING");

    private final int code;
    private final String mn;

    DevEAxisLightType(int code, String mn) {
        this.code = code;
        this.mn = mn;
    }

}
