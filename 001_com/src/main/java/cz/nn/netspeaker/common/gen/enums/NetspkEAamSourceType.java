/*
 * Lists eleven device source kinds coded 0 to 10 in declaration order, each with its constant name
 * as text.
 */
package cz.nn.netspeaker.common.gen.enums;

import cz.nn.common.persistence.enums.HasCode;

import lombok.Getter;

/**
 * Kind of a device source, stored in aam_dev_source.type.
 */
@Getter
public enum NetspkEAamSourceType implements HasCode {

    /**
     * Codes run without gaps from 0 to 10, so each ordinal equals its code, e.g. WEB is eleventh
     * in the list and has code 10.
     */
    INPUT(0, "INPUT"),
    RTP(1, "RTP"),
    PLAYLIST(2, "PLAYLIST"),
    PLAYFILE(3, "PLAYFILE"),
    NET_SOURCE(4, "NET_SOURCE"),
    PAGING(5, "PAGING"),
    PAGING_2WAY(6, "PAGING_2WAY"),
    HW_ENDPOINT(7, "HW_ENDPOINT"),
    PLAYSESSION(8, "PLAYSESSION"),
    PLAYONESHOT(9, "PLAYONESHOT"),
    WEB(10, "WEB");

    private final int code;
    private final String mn;

    NetspkEAamSourceType(int code, String mn) {
        this.code = code;
        this.mn = mn;
    }

}
