/*
 * Stores and reads asynchronous jobs through AsyncJobDao, turning the client's JobJson into an
 * AsyncJob row and back again. createJob checks and copies the client fields and sets the
 * server-owned ones. getJob and cancelJob both load the row through findJob, so both give 404 for
 * an unknown id. Request and result info are kept as JSON text and are parsed back into trees with
 * the injected ObjectMapper. The class-level @Transactional runs each public call in one
 * transaction, including cancelJob's check and update.
 */
package com.dortedex.aam.admin.service;

import com.dortedex.aam.admin.api.json.JobJson;
import com.dortedex.aam.admin.db.model.sub.AsyncJob;
import com.dortedex.aam.admin.orm.dao.AsyncJobDao;
import com.dortedex.aam.admin.util.AsyncJobStatus;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import cz.nn.common.spring.web.error.AxisErrorException;
import cz.nn.common.spring.web.error.AxisErrorResponse;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.UUID;

import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Times travel as ISO local date-times (2024-05-01T10:15:30). The id, times, status, active and
 * cancel flags and resultInfo are the server's; values the client sends for them are ignored.
 */
@Service
@Transactional
public class JobServiceImpl implements JobService {

    /**
     * Parses expireIn and formats every time, so input and output share one shape with no offset.
     */
    private static final DateTimeFormatter TIME_FORMAT = DateTimeFormatter.ISO_LOCAL_DATE_TIME;

    private final AsyncJobDao asyncJobDao;
    private final ObjectMapper objectMapper;

    public JobServiceImpl(AsyncJobDao asyncJobDao, ObjectMapper objectMapper) {
        this.asyncJobDao = asyncJobDao;
        this.objectMapper = objectMapper;
    }

    @Override
    public UUID createJob(JobJson jobJson) {
        // The null test comes first so isBlank is never called on null, and whitespace such as "
        // " is refused as well.
        if (jobJson.getOperation() == null || jobJson.getOperation().isBlank()) {
            throw AxisErrorException.reportInvalidValue("operation", "An operation is required");
        }
        AsyncJob asyncJob = new AsyncJob();
        asyncJob.setOperation(jobJson.getOperation());
        asyncJob.setStatus(AsyncJobStatus.PENDING.name());
        asyncJob.setActive(true);
        asyncJob.setCancel(false);
        asyncJob.setLocks(jobJson.getLocks());
        // The request tree is stored as its JSON text, and parse turns it back into a tree in
        // toJson.
        asyncJob.setRequestInfo(jobJson.getRequestInfo() == null ? null : jobJson.getRequestInfo().toString());
        if (jobJson.getExpireIn() != null) {
            try {
                // Only a local date-time parses, so a value with an offset such as
                // 2024-05-01T10:15:30Z is refused.
                asyncJob.setExpireIn(LocalDateTime.parse(jobJson.getExpireIn(), TIME_FORMAT));
            } catch (DateTimeParseException e) {
                throw AxisErrorException.reportInvalidValue("expireIn", "Expected a date-time such as 2024-05-01T10:15:30");
            }
        }
        return asyncJobDao.create(asyncJob);
    }

    @Override
    public JobJson getJob(UUID jobId) {
        return toJson(findJob(jobId));
    }

    @Override
    public void cancelJob(UUID jobId) {
        AsyncJob asyncJob = findJob(jobId);
        // Any inactive job gives 409, including one already cancelled, so cancelling the same job
        // twice fails the second time.
        if (!asyncJob.isActive()) {
            throw new AxisErrorException(new AxisErrorResponse("Job " + jobId + " is not active.", HttpStatus.CONFLICT));
        }
        // The flag, the active state and the status change together, so a cancelled row reads the
        // same way in all three.
        asyncJob.setCancel(true);
        asyncJob.setActive(false);
        asyncJob.setStatus(AsyncJobStatus.CANCELLED.name());
        asyncJobDao.update(asyncJob);
    }

    private AsyncJob findJob(UUID jobId) {
        return asyncJobDao.findById(jobId).orElseThrow(() -> new AxisErrorException(
                new AxisErrorResponse("Job " + jobId + " not found.", HttpStatus.NOT_FOUND)));
    }

    private JobJson toJson(AsyncJob asyncJob) {
        JobJson jobJson = new JobJson();
        jobJson.setId(asyncJob.getId());
        jobJson.setCreatedAt(format(asyncJob.getCreatedAt()));
        jobJson.setModifiedAt(format(asyncJob.getModifiedAt()));
        jobJson.setExpireIn(format(asyncJob.getExpireIn()));
        // The status is stored by enum name, and a stored name that AsyncJobStatus lacks makes
        // valueOf throw IllegalArgumentException.
        jobJson.setStatus(asyncJob.getStatus() == null ? null : AsyncJobStatus.valueOf(asyncJob.getStatus()));
        jobJson.setActive(asyncJob.isActive());
        jobJson.setCancel(asyncJob.getCancel());
        jobJson.setOperation(asyncJob.getOperation());
        jobJson.setLocks(asyncJob.getLocks());
        jobJson.setRequestInfo(parse(asyncJob.getRequestInfo()));
        jobJson.setResultInfo(parse(asyncJob.getResultInfo()));
        return jobJson;
    }

    private static String format(LocalDateTime time) {
        // Null passes through, so an unset time comes out as null instead of failing.
        return time == null ? null : time.format(TIME_FORMAT);
    }

    private JsonNode parse(String text) {
        if (text == null) {
            return null;
        }
        try {
            return objectMapper.readTree(text);
        } catch (JsonProcessingException e) {
            // Stored text that does not parse is a server fault, so it surfaces as
            // IllegalStateException and not as a client error response.
            throw new IllegalStateException("Stored job data is not JSON: " + text, e);
        }
    }
}
