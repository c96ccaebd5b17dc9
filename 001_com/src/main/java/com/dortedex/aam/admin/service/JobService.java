package com.dortedex.aam.admin.service;

import com.dortedex.aam.admin.api.json.JobJson;

import java.util.UUID;

/**
 * Asynchronous jobs, stored in async_job.
 */
public interface JobService {

    /**
     * Stores a new PENDING job from the client's operation, requestInfo, expireIn and locks and
     * returns its id.
     */
    UUID createJob(JobJson jobJson);

    /**
     * 404 when there is no such job.
     */
    JobJson getJob(UUID jobId);

    /**
     * Marks an active job cancelled; 404 when there is no such job, 409 when it is no longer active.
     */
    void cancelJob(UUID jobId);
}
