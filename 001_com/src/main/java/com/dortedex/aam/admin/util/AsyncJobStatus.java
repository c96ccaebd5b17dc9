/*
 * Two states of an asynchronous job, held as an enum and stored under its name.
 */
package com.dortedex.aam.admin.util;

/**
 * State of an asynchronous job (JobJson.status), stored by name in async_job.status. A job is
 * PENDING from its creation until it is cancelled.
 */
public enum AsyncJobStatus {
    PENDING,
    CANCELLED
}
