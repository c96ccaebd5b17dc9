/*
 * Has one constant, SIP with code 0; @Getter generates getCode() and getMn() for that fixed pair.
 */
package cz.nn.netspeaker.common.gen.enums;

import cz.nn.common.persistence.enums.HasCode;

import lombok.Getter;

/**
 * Station class, stored in cct_stations.stationclass.
 */
@Getter
public enum CcESc implements HasCode {

    SIP(0, "SIP");

    private final int code;
    private final String mn;

    CcESc(int code, String mn) {
        this.code = code;
        this.mn = mn;
    }

}
