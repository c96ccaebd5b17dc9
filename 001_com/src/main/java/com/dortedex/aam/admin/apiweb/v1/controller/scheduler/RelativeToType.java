/*
 * Reference point for a relative offset, sent and read by its constant name.
 */
package com.dortedex.aam.admin.apiweb.v1.controller.scheduler;

/**
 * Reference point of a time relative to the opening hours.
 */
public enum RelativeToType {
    OPENING,
    CLOSING
}
