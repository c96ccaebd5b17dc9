/*
 * Codes 0 and 1 tell whether a colour mapping belongs to a scheduler or a calendar; @Getter
 * exposes both fields of each constant.
 */
package cz.nn.netspeaker.common.gen.enums;

import cz.nn.common.persistence.enums.HasCode;

import lombok.Getter;

/**
 * Owner kind of a colour mapping, stored in aam_colour_map.type.
 */
@Getter
public enum NetspkEAamColouringType implements HasCode {

    SCHEDULER(0, "SCHEDULER"),
    CALENDAR(1, "CALENDAR");

    private final int code;
    private final String mn;

    NetspkEAamColouringType(int code, String mn) {
        this.code = code;
        this.mn = mn;
    }

}
