/*
 * Numbers the repetition kinds 0 to 7 without gaps, so every code in that range maps to exactly
 * one constant. The daily, monthly and yearly kinds each come in two variants, and @Getter exposes
 * each constant's code and mnemonic.
 */
package cz.nn.netspeaker.common.gen.enums;

import cz.nn.common.persistence.enums.HasCode;

import lombok.Getter;

/**
 * Repetition of a scheduler, stored in db_itf_schedulers.repeattype. NONE is 0, a
 * single event.
 */
@Getter
public enum DbitfESchedulerRepeatType implements HasCode {

    NONE(0, "NONE"),
    DAILY_EVERY_X_DAY(1, "DAILY_EVERY_X_DAY"),
    DAILY_WORKING_DAYS(2, "DAILY_WORKING_DAYS"),
    WEEKLY(3, "WEEKLY"),
    MONTHLY_SPECIFIC(4, "MONTHLY_SPECIFIC"),
    MONTHLY_WEEKDAY(5, "MONTHLY_WEEKDAY"),
    YEARLY_SPECIFIC(6, "YEARLY_SPECIFIC"),
    YEARLY_WEEKDAY(7, "YEARLY_WEEKDAY");

    private final int code;
    private final String mn;

    DbitfESchedulerRepeatType(int code, String mn) {
        this.code = code;
        this.mn = mn;
    }

}
