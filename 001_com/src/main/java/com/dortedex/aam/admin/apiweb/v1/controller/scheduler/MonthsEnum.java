/*
 * Maps each month to its stored 1-based number. The constants are declared in calendar order, so
 * ordinal() + 1 equals the code: MARCH has ordinal 2 and code 3.
 */
package com.dortedex.aam.admin.apiweb.v1.controller.scheduler;

/**
 * Month of the year; the code is the 1-based month number stored in db_itf_schedulers.yearlymonth,
 * so values()[code - 1] is the month itself.
 */
public enum MonthsEnum {
    JANUARY(1),
    FEBRUARY(2),
    MARCH(3),
    APRIL(4),
    MAY(5),
    JUNE(6),
    JULY(7),
    AUGUST(8),
    SEPTEMBER(9),
    OCTOBER(10),
    NOVEMBER(11),
    DECEMBER(12);

    private final int code;

    MonthsEnum(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
