/*
 * Pairs each accessory-control kind with a fixed integer code and a text copy of its constant
 * name.
 */
package cz.nn.netspeaker.common.gen.enums;

import cz.nn.common.persistence.enums.HasCode;

import lombok.Getter;

/**
 * Kind of an accessory control, stored in aam_dev_accessory_control.type.
 */
@Getter
public enum NetspkEAamControlType implements HasCode {

    PAGING_CALL(0, "PAGING_CALL"),
    PROP_SOURCE_TRIGGER(1, "PROP_SOURCE_TRIGGER");

    /**
     * Given explicitly per constant, so reordering the constants leaves every code unchanged.
     */
    private final int code;
    private final String mn;

    NetspkEAamControlType(int code, String mn) {
        this.code = code;
        this.mn = mn;
    }

}
