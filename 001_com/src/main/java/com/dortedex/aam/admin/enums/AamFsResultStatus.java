/*
 * File system result statuses. The int valueOf overloads the name-based valueOf(String) every enum
 * has, scans the constants in order, and returns the shared interface type, because an unknown
 * code falls back to a constant of another enum.
 */
package com.dortedex.aam.admin.enums;

import cz.nn.netspeaker.common.gen.enums.FsEResult;

/**
 * Status of a file system result; each code equals the FsEResult code stored in result_id.
 */
public enum AamFsResultStatus implements AamResultStatus {
    /** the file is not found on its path */
    PATH_NOT_FOUND(FsEResult.PATH_NOT_FOUND.getCode());

    private final int code;

    AamFsResultStatus(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    /**
     * The constant with the given code; a code without a constant gives AamGeneralResultStatus.UNKNOWN.
     */
    public static AamResultStatus valueOf(int code) {
        for (AamFsResultStatus status : values()) {
            if (status.code == code) {
                return status;
            }
        }
        // Reached when no constant matched, so callers never get null for an unmapped code.
        return AamGeneralResultStatus.UNKNOWN;
    }
}
