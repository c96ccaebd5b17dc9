package com.dortedex.aam.admin.util;

/**
 * State of an asynchronous job (JobJson.status). The job service that runs jobs defines the
 * states; nothing in this version names one.
 */
public enum AsyncJobStatus {
}
