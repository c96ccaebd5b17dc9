/*
 * Chooses between repeating every given number of days and repeating on working days.
 */
package com.dortedex.aam.admin.apiweb.v1.controller.scheduler;

/**
 * Daily repetition of a scheduler: every given number of days, or on working days.
 */
public enum DailyRecurrencesEnum {
    DAYS,
    WORKING_DAYS
}
