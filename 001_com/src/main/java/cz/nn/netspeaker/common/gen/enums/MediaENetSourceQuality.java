/*
 * Codes rise with quality, from LOW at 0 to HIGH at 2, and the same code serves both for storage
 * and for sending.
 */
package cz.nn.netspeaker.common.gen.enums;

import cz.nn.common.persistence.enums.HasCode;

import lombok.Getter;

/**
 * Preferred quality of a net source, stored in media_net_source.prefquality and sent as the net
 * source's quality.
 */
@Getter
public enum MediaENetSourceQuality implements HasCode {

    LOW(0, "LOW"),
    MEDIUM(1, "MEDIUM"),
    HIGH(2, "HIGH");

    private final int code;
    private final String mn;

    MediaENetSourceQuality(int code, String mn) {
        this.code = code;
        this.mn = mn;
    }

}
