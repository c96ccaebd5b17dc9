/*
 * Holds the single notification kind with its fixed code 0 and its name as text.
 */
package cz.nn.netspeaker.common.gen.enums;

import cz.nn.common.persistence.enums.HasCode;

import lombok.Getter;

/**
 * Kind of a client notification.
 */
@Getter
public enum NetspkEAamNotify implements HasCode {

    DEV_STATUS(0, "DEV_STATUS");

    private final int code;
    private final String mn;

    NetspkEAamNotify(int code, String mn) {
        this.code = code;
        this.mn = mn;
    }

}
