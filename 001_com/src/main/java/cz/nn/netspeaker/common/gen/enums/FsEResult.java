/*
 * Has one result, PATH_NOT_FOUND with code 1. Code 0 matches no constant here, and @Getter exposes
 * code and mnemonic.
 */
package cz.nn.netspeaker.common.gen.enums;

import cz.nn.common.persistence.enums.HasCode;

import lombok.Getter;

/**
 * File system result, stored in result_id when result_type is FS.
 */
@Getter
public enum FsEResult implements HasCode {

    PATH_NOT_FOUND(1, "PATH_NOT_FOUND");

    private final int code;
    private final String mn;

    FsEResult(int code, String mn) {
        this.code = code;
        this.mn = mn;
    }

}
