/*
 * Lists the eight source input types, numbered 0 to 7 without gaps, each with a fixed code and its
 * name as text.
 */
package cz.nn.netspeaker.common.gen.enums;

import cz.nn.common.persistence.enums.HasCode;

import lombok.Getter;

/**
 * Input type of a device source, stored in aam_dev_source_input.type; the codes match
 * DevEAxisInputType.
 */
@Getter
public enum NetspkEAamInputType implements HasCode {

    /**
     * Codes run 0 to 7 in declaration order, so ordinal and code coincide for every constant here.
     */
    LINE(0, "LINE"),
    MIC(1, "MIC"),
    INTERNAL_MIC(2, "INTERNAL_MIC"),
    DIGITAL_INPUT(3, "DIGITAL_INPUT"),
    UNBALANCED_LINE(4, "UNBALANCED_LINE"),
    BALANCED_LINE(5, "BALANCED_LINE"),
    UNBALANCED_MIC(6, "UNBALANCED_MIC"),
    BALANCED_MIC(7, "BALANCED_MIC");

    private final int code;
    private final String mn;

    NetspkEAamInputType(int code, String mn) {
        this.code = code;
        this.mn = mn;
    }

}
