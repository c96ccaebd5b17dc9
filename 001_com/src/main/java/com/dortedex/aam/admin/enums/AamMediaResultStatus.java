/*
 * Media counterpart of AamFsResultStatus, with the same code field, getter, and linear valueOf
 * lookup that falls back to the general UNKNOWN status.
 */
package com.dortedex.aam.admin.enums;

/**
 * Status of a media result. The server names no media result code, so every code reads as
 * AamGeneralResultStatus.UNKNOWN.
 */
public enum AamMediaResultStatus implements AamResultStatus {
    /**
     * The lone semicolon closes an empty constant list, which Java requires before the fields and
     * methods below.
     */
    ;

    private final int code;

    AamMediaResultStatus(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    /**
     * The constant with the given code; a code without a constant gives AamGeneralResultStatus.UNKNOWN.
     */
    public static AamResultStatus valueOf(int code) {
        for (AamMediaResultStatus status : values()) {
            if (status.code == code) {
                return status;
            }
        }
        return AamGeneralResultStatus.UNKNOWN;
    }
}
