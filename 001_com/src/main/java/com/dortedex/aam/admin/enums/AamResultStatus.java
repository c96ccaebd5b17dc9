package com.dortedex.aam.admin.enums;

/**
 * Common type of the result statuses of an engine request: AamGeneralResultStatus,
 * AamMediaResultStatus and AamFsResultStatus. JSON carries the constant name.
 */
public interface AamResultStatus {
}
