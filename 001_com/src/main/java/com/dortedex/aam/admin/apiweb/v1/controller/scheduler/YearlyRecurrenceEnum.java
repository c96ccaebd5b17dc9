/*
 * The constant name chooses how a yearly repetition picks its day within the chosen month.
 */
package com.dortedex.aam.admin.apiweb.v1.controller.scheduler;

/**
 * Yearly repetition of a scheduler: a day of a month, or a weekday in a given week of a month.
 */
public enum YearlyRecurrenceEnum {
    SPECIFIC_DAY_IN_MONTH,
    WEEKDAY_IN_MONTH
}
