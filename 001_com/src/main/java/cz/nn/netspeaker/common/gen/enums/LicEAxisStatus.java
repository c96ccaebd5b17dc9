/*
 * Has one status, NON_LICENSED with code 0; @Getter generates getCode() and getMn() for the pair.
 */
package cz.nn.netspeaker.common.gen.enums;

import cz.nn.common.persistence.enums.HasCode;

import lombok.Getter;

/**
 * Licence status of the system.
 */
@Getter
public enum LicEAxisStatus implements HasCode {

    NON_LICENSED(0, "NON_LICENSED");

    private final int code;
    private final String mn;

    LicEAxisStatus(int code, String mn) {
        this.code = code;
        this.mn = mn;
    }

}
