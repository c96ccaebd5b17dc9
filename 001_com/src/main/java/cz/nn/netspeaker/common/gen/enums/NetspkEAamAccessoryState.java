/*
 * Declares no constants, so values() is empty and no stored state maps to a constant; the
 * constructor is never called.
 */
package cz.nn.netspeaker.common.gen.enums;

import cz.nn.common.persistence.enums.HasCode;

import lombok.Getter;

/**
 * State of a device accessory, stored in aam_dev_accessory_stat.state. No state is named
 * by the server.
 */
@Getter
public enum NetspkEAamAccessoryState implements HasCode {

    ;

    private final int code;
    private final String mn;

    NetspkEAamAccessoryState(int code, String mn) {
        this.code = code;
        this.mn = mn;
    }

}
