/*
 * Pairs the mono and stereo channel layouts with fixed codes 0 and 1 and text names.
 */
package cz.nn.netspeaker.common.gen.enums;

import cz.nn.common.persistence.enums.HasCode;

import lombok.Getter;

/**
 * Channel layout, stored in aam_rtp_source_pt.audioprop_channellayout.
 */
@Getter
public enum NetspkEChannelLayout implements HasCode {

    MONO(0, "MONO"),
    STEREO(1, "STEREO");

    /**
     * Exposed through the Lombok getter getCode().
     */
    private final int code;
    private final String mn;

    NetspkEChannelLayout(int code, String mn) {
        this.code = code;
        this.mn = mn;
    }

}
