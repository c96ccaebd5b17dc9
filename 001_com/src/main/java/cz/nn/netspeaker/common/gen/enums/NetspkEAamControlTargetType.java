/*
 * Maps the two accessory-control target kinds to fixed integer codes, each paired with a text copy
 * of its constant name.
 */
package cz.nn.netspeaker.common.gen.enums;

import cz.nn.common.persistence.enums.HasCode;

import lombok.Getter;

/**
 * Target kind of an accessory control, stored in aam_dev_accessory_control.targettype.
 */
@Getter
public enum NetspkEAamControlTargetType implements HasCode {

    DEV_SOURCE(0, "DEV_SOURCE"),
    PROP_SOURCE(1, "PROP_SOURCE");

    private final int code;
    private final String mn;

    NetspkEAamControlTargetType(int code, String mn) {
        this.code = code;
        this.mn = mn;
    }

}
