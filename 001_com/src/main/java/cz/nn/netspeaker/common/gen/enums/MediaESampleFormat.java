/*
 * Has one format, S16 with code 0; @Getter generates getCode() and getMn() for the pair.
 */
package cz.nn.netspeaker.common.gen.enums;

import cz.nn.common.persistence.enums.HasCode;

import lombok.Getter;

/**
 * Sample format, stored in aam_rtp_source_pt.audioprop_sampleformat.
 */
@Getter
public enum MediaESampleFormat implements HasCode {

    S16(0, "S16");

    private final int code;
    private final String mn;

    MediaESampleFormat(int code, String mn) {
        this.code = code;
        this.mn = mn;
    }

}
