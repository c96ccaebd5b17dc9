/*
 * Enumerates eleven device statuses with fixed codes 0 to 10 and text names; the codes follow
 * declaration order.
 */
package cz.nn.netspeaker.common.gen.enums;

import cz.nn.common.persistence.enums.HasCode;

import lombok.Getter;

/**
 * Status of a device, stored in aam_dev.status and aam_dis_dev.status. The names are the
 * ones DeviceJson and Targets document.
 */
@Getter
public enum NetspkEAamStatus implements HasCode {

    /**
     * Code 0 and ordinal 0; codes climb by one per constant down to MANAGED with 10, so ordinal
     * and code always coincide here.
     */
    OFFLINE(0, "OFFLINE"),
    UNMANAGED(1, "UNMANAGED"),
    SYNCHRONIZED(2, "SYNCHRONIZED"),
    STREAMING(3, "STREAMING"),
    NO_LICENCE(4, "NO_LICENCE"),
    FACTORY_DEFAULTS(5, "FACTORY_DEFAULTS"),
    UNAUTHORIZED(6, "UNAUTHORIZED"),
    UNSUPPORTED_HOST_FW(7, "UNSUPPORTED_HOST_FW"),
    UNSUPPORTED_DEV_TYPE(8, "UNSUPPORTED_DEV_TYPE"),
    UNSUPPORTED_TRANSPORT(9, "UNSUPPORTED_TRANSPORT"),
    MANAGED(10, "MANAGED");

    /**
     * Final and set only by the constructor.
     */
    private final int code;
    private final String mn;

    NetspkEAamStatus(int code, String mn) {
        this.code = code;
        this.mn = mn;
    }

}
