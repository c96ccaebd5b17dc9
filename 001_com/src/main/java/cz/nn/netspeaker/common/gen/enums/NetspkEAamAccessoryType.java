package cz.nn.netspeaker.common.gen.enums;

import cz.nn.common.persistence.enums.HasCode;

import lombok.Getter;

/**
 * Kind of a device accessory, stored in aam_dev_accessory.type. No kind is named by the
 * server.
 */
@Getter
public enum NetspkEAamAccessoryType implements HasCode {

    ;

    private final int code;
    private final String mn;

    NetspkEAamAccessoryType(int code, String mn) {
        this.code = code;
        this.mn = mn;
    }

}
