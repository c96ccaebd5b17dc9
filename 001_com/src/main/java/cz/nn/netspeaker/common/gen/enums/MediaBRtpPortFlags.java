/*
 * Flags combine by summing or OR-ing their codes. For example, FULL_TRANSCODING with SYMM_SEND
 * gives 1 + 4 = 5, and all three flags give 7.
 */
package cz.nn.netspeaker.common.gen.enums;

import cz.nn.common.persistence.enums.HasCode;

import lombok.Getter;

/**
 * Flags of a media RTP port. Each code is a distinct bit of media_rtp_port.flags.
 */
@Getter
public enum MediaBRtpPortFlags implements HasCode {

    FULL_TRANSCODING(1, "FULL_TRANSCODING"),
    NET_TRANSCODING(2, "NET_TRANSCODING"),
    SYMM_SEND(4, "SYMM_SEND");

    private final int code;
    private final String mn;

    MediaBRtpPortFlags(int code, String mn) {
        this.code = code;
        this.mn = mn;
    }

}
