/*
 * As bit positions the codes give masks 1 << 1 = 2 for EC and 1 << 2 = 4 for AGC, so a value of 6
 * carries both.
 */
package cz.nn.netspeaker.common.gen.enums;

import cz.nn.common.persistence.enums.HasCode;

import lombok.Getter;

/**
 * Input capabilities. The code is a bit position in DevETypeAxis.inputCaps, where the
 * values 2, 4 and 6 set bits 1 and 2.
 */
@Getter
public enum DevBAxisInputCap implements HasCode {

    EC(1, "EC"),
    AGC(2, "AGC");

    private final int code;
    private final String mn;

    DevBAxisInputCap(int code, String mn) {
        this.code = code;
        this.mn = mn;
    }

}
