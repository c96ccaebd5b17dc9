/*
 * Choice of repetition period, carried in JSON by its constant name.
 */
package com.dortedex.aam.admin.apiweb.v1.controller.scheduler;

/**
 * Repetition period of a scheduler; NONE is a single event.
 */
public enum RecureEveryEnum {
    NONE,
    DAY,
    WEEK,
    MONTH,
    YEAR
}
