/*
 * Enumerates two device sink kinds whose codes are 32 and 64 rather than small consecutive
 * numbers, each with a text name.
 */
package cz.nn.netspeaker.common.gen.enums;

import cz.nn.common.persistence.enums.HasCode;

import lombok.Getter;

/**
 * Kind of a device sink, stored in aam_dev_sink.type. RTP is 32, the literal in
 * AamRtpSourceDaoImpl.
 */
@Getter
public enum NetspkEAamSinkType implements HasCode {

    RTP(32, "RTP"),
    /** Monitor sink of a media hardware endpoint (propid = media_hw_endpoint.id), on the default device. */
    HW_ENDPOINT(64, "HW_ENDPOINT");

    /**
     * Codes here differ from ordinals: RTP has ordinal 0 but code 32, HW_ENDPOINT ordinal 1 but
     * code 64.
     */
    private final int code;
    private final String mn;

    NetspkEAamSinkType(int code, String mn) {
        this.code = code;
        this.mn = mn;
    }

}
