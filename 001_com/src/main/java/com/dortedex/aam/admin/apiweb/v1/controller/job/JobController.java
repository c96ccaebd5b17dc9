/*
 * Exposes job endpoints under /webapi/v1/jobs that create, read and cancel jobs by delegating to
 * JobService and wrapping one JobJson in a SingleWrapper. Create and cancel each make a second
 * service call to read the job back by id, so the response shows the state the service holds after
 * the change.
 */
package com.dortedex.aam.admin.apiweb.v1.controller.job;

import static org.springframework.http.MediaType.APPLICATION_JSON_VALUE;

import com.dortedex.aam.admin.api.json.JobJson;
import com.dortedex.aam.admin.service.JobService;

import cz.nn.common.spring.web.page.SingleWrapper;

import java.util.UUID;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/webapi/v1/jobs")
@Slf4j
@AllArgsConstructor(access = AccessLevel.PACKAGE)
class JobController {

    private final JobService jobService;

    @PostMapping(consumes = APPLICATION_JSON_VALUE, produces = APPLICATION_JSON_VALUE)
    @ResponseStatus(HttpStatus.CREATED)
    public SingleWrapper<JobJson> createJob(@RequestBody JobJson jobJson) {
        UUID jobId = jobService.createJob(jobJson);
        // Reading back by the returned id sends the stored job, with any fields the service fills
        // in, rather than echoing the request body; the status is 201.
        JobJson job = jobService.getJob(jobId);
        return new SingleWrapper<>(job);
    }

    @GetMapping(value = "{jobId}", produces = APPLICATION_JSON_VALUE)
    public SingleWrapper<JobJson> getJob(@PathVariable UUID jobId) {
        JobJson job = jobService.getJob(jobId);
        return new SingleWrapper<>(job);
    }

    @PostMapping(value = "{jobId}/cancel", produces = APPLICATION_JSON_VALUE)
    public SingleWrapper<JobJson> cancelJob(@PathVariable UUID jobId) {
        jobService.cancelJob(jobId);
        // cancelJob returns nothing, so the job is fetched afterwards to report its state once
        // cancelled.
        JobJson job = jobService.getJob(jobId);
        return new SingleWrapper<>(job);
    }
}
