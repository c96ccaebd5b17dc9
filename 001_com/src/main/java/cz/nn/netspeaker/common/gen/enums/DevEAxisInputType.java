/*
 * The mask of a type is 1 << code, so LINE is 1 and BALANCED_MIC is 128. The eight positions 0 to
 * 7 fit in a mask of at most 255.
 */
package cz.nn.netspeaker.common.gen.enums;

import cz.nn.common.persistence.enums.HasCode;

import lombok.Getter;

/**
 * Input types. The code is a bit position in DevETypeAxis.inputTypes; the positions follow
 * the per-model input lists of AamDevSourceDaoImpl (for example C1004-E: 4 = INTERNAL_MIC,
 * C8033: 3 = LINE and MIC, D3110: 248 = bits 3 to 7).
 */
@Getter
public enum DevEAxisInputType implements HasCode {

    LINE(0, "LINE"),
    MIC(1, "MIC"),
    INTERNAL_MIC(2, "INTERNAL_MIC"),
    DIGITAL_INPUT(3, "DIGITAL_INPUT"),
    UNBALANCED_LINE(4, "UNBALANCED_LINE"),
    BALANCED_LINE(5, "BALANCED_LINE"),
    UNBALANCED_MIC(6, "UNBALANCED_MIC"),
    /**
     * Position 7 is the highest, so any mask above 255 has bits that no constant names.
     */
    BALANCED_MIC(7, "BALANCED_MIC");

    private final int code;
    private final String mn;

    DevEAxisInputType(int code, String mn) {
        this.code = code;
        this.mn = mn;
    }

}
