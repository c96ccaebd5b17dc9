/*
 * Codes are powers of two, so summing never carries into another day. For example, MONDAY plus
 * FRIDAY is 1 + 16 = 17, Monday to Friday is 31, and all eight flags give 255.
 */
package cz.nn.netspeaker.common.gen.enums;

import cz.nn.common.persistence.enums.HasCode;

import lombok.Getter;

/**
 * Day flags of a scheduler. Each code is a distinct bit, so codes are summed into the
 * weekly day mask and a single code fills the monthly and yearly day masks.
 */
@Getter
public enum DbitfESchedulerDay implements HasCode {

    MONDAY(1, "MONDAY"),
    TUESDAY(2, "TUESDAY"),
    WEDNESDAY(4, "WEDNESDAY"),
    THURSDAY(8, "THURSDAY"),
    FRIDAY(16, "FRIDAY"),
    SATURDAY(32, "SATURDAY"),
    SUNDAY(64, "SUNDAY"),
    HOLIDAY(128, "HOLIDAY");

    private final int code;
    private final String mn;

    DbitfESchedulerDay(int code, String mn) {
        this.code = code;
        this.mn = mn;
    }

}
