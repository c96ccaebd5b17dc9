package cz.nn.netspeaker.common.gen.enums;

import cz.nn.common.persistence.enums.HasCode;

import lombok.Getter;

/**
 * Preferred quality of a net source, stored in media_net_source.prefquality. No quality is
 * named by the server.
 */
@Getter
public enum MediaENetSourceQuality implements HasCode {

    ;

    private final int code;
    private final String mn;

    MediaENetSourceQuality(int code, String mn) {
        this.code = code;
        this.mn = mn;
    }

}
