/*
 * Provides create, read, update and delete endpoints for schedulers under /webapi/v1/schedulers.
 * Each endpoint passes its input to the injected SchedulerService and wraps any scheduler it
 * returns in a SingleWrapper. Request bodies go through bean validation before they reach the
 * service, and path ids carry a SchedulerExists constraint. Create answers 201 with the stored
 * scheduler, update and delete answer 204 with no body, and read answers 200.
 */
package com.dortedex.aam.admin.apiweb.v1.controller.scheduler;

import static org.springframework.http.MediaType.APPLICATION_JSON_VALUE;

import com.dortedex.aam.admin.service.SchedulerService;
import com.dortedex.aam.admin.validation.annotation.SchedulerExists;

import cz.nn.common.spring.web.page.SingleWrapper;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.responses.ApiResponses;
import io.swagger.v3.oas.annotations.tags.Tag;

import javax.validation.Valid;

import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.validation.annotation.Validated;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping(value = "/webapi/v1/schedulers")
@Tag(name = "Scheduler", description = "Scheduler resource is used to set the moment when the source should play into zone.")
@Validated
public class SchedulerController
{
    private final SchedulerService schedulerService;


    public SchedulerController(SchedulerService schedulerService)
    {
        this.schedulerService = schedulerService;
    }


    @Operation(summary = "Create a Scheduler",
            description = "A POST request for creating the scheduler.")
    @ApiResponses(@ApiResponse(responseCode = "201", description = "Created"))
    @PostMapping(produces = APPLICATION_JSON_VALUE, consumes = APPLICATION_JSON_VALUE)
    @ResponseStatus(HttpStatus.CREATED)
    public ResponseEntity<SingleWrapper<SchedulerJson>> createScheduler(
            @RequestBody @Valid SchedulerJson schedulerJson)
    {
        // The body has already passed @Valid by this point, because a validation failure ends the
        // request before the method body runs.
        SchedulerJson scheduler = schedulerService.createScheduler(schedulerJson);
        // Spring sends the status held by the ResponseEntity, so the 201 comes from here; the
        // @ResponseStatus above states the same code.
        return new ResponseEntity<>(new SingleWrapper<>(scheduler), HttpStatus.CREATED);
    }

    @Operation(summary = "Update a Scheduler",
            description = "A PUT request for updating the scheduler.")
    @ApiResponses(@ApiResponse(responseCode = "204", description = "No Content"))
    @PutMapping(consumes = APPLICATION_JSON_VALUE, value = "{schedulerId}")
    @ResponseStatus(HttpStatus.NO_CONTENT)
    public void updateScheduler(
            @Parameter(description = "ID of scheduler")
            @PathVariable @SchedulerExists int schedulerId,
            @RequestBody @Valid SchedulerJson schedulerJson)
    {
        // The path id selects which scheduler changes, and the validated body supplies the new
        // values; both go to the service together.
        schedulerService.updateScheduler(schedulerId, schedulerJson);
    }

    @Operation(summary = "Delete a Scheduler",
            description = "A DELETE request for deleting a scheduler.")
    @ApiResponses(@ApiResponse(responseCode = "204", description = "No Content"))
    @DeleteMapping("{schedulerId}")
    @ResponseStatus(HttpStatus.NO_CONTENT)
    public void deleteScheduler(
            @Parameter(description = "ID of scheduler")
            @PathVariable @SchedulerExists int schedulerId)
    {
        // The method returns no body, so the 204 from @ResponseStatus is what the client receives.
        schedulerService.deleteScheduler(schedulerId);
    }

    @Operation(summary = "Retrieve a Scheduler",
            description = "A GET request to get data of existing scheduler which is bound to relation zone-source.")
    @ApiResponses(@ApiResponse(responseCode = "200", description = "OK"))
    @GetMapping(value = "{schedulerId}", produces = APPLICATION_JSON_VALUE)
    public SingleWrapper<SchedulerJson> getScheduler(
            @Parameter(description = "ID of scheduler")
            @PathVariable @SchedulerExists int schedulerId)
    {
        // The id is a primitive int, so a non-numeric path segment fails type conversion before
        // this method runs.
        SchedulerJson schedulerJson = schedulerService.getScheduler(schedulerId);

        return new SingleWrapper<>(schedulerJson);
    }
}
