/*
 * Has one range kind, PORT with code 0; @Getter generates getCode() and getMn() for the pair.
 */
package cz.nn.netspeaker.common.gen.enums;

import cz.nn.common.persistence.enums.HasCode;

import lombok.Getter;

/**
 * Kind of an address range.
 */
@Getter
public enum NetEAddrRangeType implements HasCode {

    PORT(0, "PORT");

    private final int code;
    private final String mn;

    NetEAddrRangeType(int code, String mn) {
        this.code = code;
        this.mn = mn;
    }

}
