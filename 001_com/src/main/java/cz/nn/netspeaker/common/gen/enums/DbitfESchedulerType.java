/*
 * Scheduler types, each mapped to a fixed integer code returned through HasCode.
 */
package cz.nn.netspeaker.common.gen.enums;

import cz.nn.common.persistence.enums.HasCode;

public enum DbitfESchedulerType implements HasCode {
    TIME_COND(0),
    RESET_UMTS(1),
    RESET_PBX(2),
    /**
     * Codes jump from here on, so a constant's code no longer equals its ordinal.
     */
    EXPORT_PROV(524288),
    AAM_PROP( 983040),
    AAM_PROP_SOURCE(983041),
    AAM_PROP_SET(983042);

    final private int code;

    DbitfESchedulerType(int code) {
        this.code = code;
    }

    @Override
    public int getCode() {
        return code;
    }
}
