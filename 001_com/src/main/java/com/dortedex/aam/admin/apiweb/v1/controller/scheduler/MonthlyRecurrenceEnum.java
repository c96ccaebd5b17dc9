/*
 * Enum constants whose names are the values clients send to choose how a monthly repetition is
 * counted.
 */
package com.dortedex.aam.admin.apiweb.v1.controller.scheduler;

/**
 * Monthly repetition of a scheduler: a day of the month, or a weekday in a given week.
 */
public enum MonthlyRecurrenceEnum {
    SPECIFIC_DAY_IN_MONTH,
    WEEKDAY_IN_MONTH
}
