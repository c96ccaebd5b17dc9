/*
 * AppErrorUtil.reportException writes this constant's name as the reason of a field error.
 */
package com.dortedex.aam.admin.error;

/**
 * Reasons of error entries specific to this application, next to the library's ReasonType.
 */
public enum AppReasonType {
    INVALID_LICENCE
}
