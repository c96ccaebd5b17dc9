/*
 * Maps each week choice to the number stored for it. WEEK_1 to WEEK_4 carry 1 to 4, and LAST
 * carries -1, the only negative code.
 */
package com.dortedex.aam.admin.apiweb.v1.controller.scheduler;

/**
 * Week of the month; the code is the stored week number, -1 for the last week. The names follow
 * "WEEK_" plus the code, the form SchedulerServiceUtils reads them back by.
 */
public enum WeekInMonthEnum {
    WEEK_1(1),
    WEEK_2(2),
    WEEK_3(3),
    WEEK_4(4),
    LAST(-1);

    private final int code;

    WeekInMonthEnum(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
