/*
 * Web endpoints for listing, inspecting and editing events, with every operation delegated to
 * SchedulerService. Two GET endpoints filter by optional zone, source, time window and category.
 * The exception endpoint also filters by scheduler and only reports whether any exceptions exist.
 * PATCH and DELETE address one event by ID. The existence constraints on IDs are enforced only
 * because the class is @Validated.
 */
package com.dortedex.aam.admin.apiweb.v1.controller.event;

import com.dortedex.aam.admin.service.SchedulerService;
import com.dortedex.aam.admin.validation.annotation.EventExists;
import com.dortedex.aam.admin.validation.annotation.SchedulerExists;
import com.dortedex.aam.admin.validation.annotation.SourceExists;
import com.dortedex.aam.admin.validation.annotation.ZoneExists;

import cz.nn.common.spring.web.error.AxisErrorResponse;
import cz.nn.common.spring.web.page.SingleWrapper;
import cz.nn.common.spring.web.page.UnpagedCollectionWrapper;
import cz.nn.netspeaker.common.gen.enums.NetspkEAamSourceCategory;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.responses.ApiResponses;
import io.swagger.v3.oas.annotations.tags.Tag;

import java.time.LocalDateTime;

import javax.validation.Valid;

import org.springframework.format.annotation.DateTimeFormat;
import org.springframework.http.HttpStatus;
import org.springframework.validation.annotation.Validated;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PatchMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.bind.annotation.RestController;

@Tag(
        name = "Events",
        description = "Events resource is used select events based on scheduler definitions. See also `schedulers` resource.."
)
@RestController
@RequestMapping("/webapi/v1/events")
@Validated
public class EventController {
    /**
     * The single collaborator, injected through the constructor. Event reads and writes both go
     * through it.
     */
    private final SchedulerService schedulerService;

    public EventController(SchedulerService schedulerService) {
        this.schedulerService = schedulerService;
    }

    /**
     * from and to are ISO local date-times without a zone, in the form yyyy-MM-ddTHH:mm:ss. With
     * the defaults fromExcluding=true and toExcluding=false, the window sent to the service is
     * start-exclusive and end-inclusive, e.g. (from, to]. Any filter left out arrives as null.
     */
    @GetMapping(produces = "application/json")
    @ResponseStatus(HttpStatus.OK)
    @Operation(summary = "Get a Events by given parameters", description = "A GET request for list events.")
    @ApiResponses(value = {
            @ApiResponse(responseCode = "200", description = "OK"),
            @ApiResponse(responseCode = "401", description = "Unauthorized", content = @Content(schema = @Schema(type = "object", implementation = AxisErrorResponse.class)))
    })
    public UnpagedCollectionWrapper<EventJson> getEvents(
            @RequestParam(value = "zoneId", required = false) @ZoneExists(required = false) Integer zoneId,
            @RequestParam(value = "sourceId", required = false) @SourceExists(required = false) Integer sourceId,
            @DateTimeFormat(iso = DateTimeFormat.ISO.DATE_TIME) @RequestParam(value = "from", required = false) LocalDateTime from,
            @DateTimeFormat(iso = DateTimeFormat.ISO.DATE_TIME) @RequestParam(value = "to", required = false) LocalDateTime to,
            @RequestParam(value = "toExcluding", required = false, defaultValue = "false") boolean toExcluding,
            @RequestParam(value = "fromExcluding", required = false, defaultValue = "true") boolean fromExcluding,
            @RequestParam(value = "category", required = false) NetspkEAamSourceCategory category
    ) {
        // toExcluding is passed before fromExcluding. Both are booleans, so swapping them would
        // still compile; keep the order matching the service signature.
        return schedulerService.getEvents(zoneId, sourceId, from, to, toExcluding, fromExcluding, category);
    }

    @GetMapping(produces = "application/json", path = "exception")
    @ResponseStatus(HttpStatus.OK)
    @Operation(summary = "Get exception flag", description = "A GET request to get flag whether there are any exceptions within the filtering constraints.")
    @ApiResponses(value = {
            @ApiResponse(responseCode = "200", description = "OK"),
            @ApiResponse(responseCode = "401", description = "Unauthorized", content = @Content(schema = @Schema(type = "object", implementation = AxisErrorResponse.class)))
    })
    public SingleWrapper<HasExceptionJson> hasException(
            @RequestParam(value = "schedulerId", required = false) @SchedulerExists(required = false) Integer schedulerId,
            @RequestParam(value = "zoneId", required = false) @ZoneExists(required = false) Integer zoneId,
            @RequestParam(value = "sourceId", required = false) @SourceExists(required = false) Integer sourceId,
            @DateTimeFormat(iso = DateTimeFormat.ISO.DATE_TIME) @RequestParam(value = "from", required = false) LocalDateTime from,
            @DateTimeFormat(iso = DateTimeFormat.ISO.DATE_TIME) @RequestParam(value = "to", required = false) LocalDateTime to,
            @RequestParam(value = "toExcluding", required = false, defaultValue = "false") boolean toExcluding,
            @RequestParam(value = "category", required = false) NetspkEAamSourceCategory category
    ) {
        // The service returns a single flag object, which is wrapped in SingleWrapper so the
        // response shape matches other single-item endpoints.
        HasExceptionJson result = schedulerService.hasExceptions(schedulerId, zoneId, sourceId, from, to, toExcluding, category);
        return new SingleWrapper<>(result);
    }

    @PatchMapping(consumes = "application/merge-patch+json", value = "{eventId}")
    @ResponseStatus(HttpStatus.NO_CONTENT)
    @Operation(summary = "Update event", description = "A PATCH request for updating of event.")
    @ApiResponses(value = {
            @ApiResponse(responseCode = "204", description = "No Content"),
            @ApiResponse(responseCode = "401", description = "Unauthorized", content = @Content(schema = @Schema(type = "object", implementation = AxisErrorResponse.class)))
    })
    public void updateEvent(@Parameter(description = "ID of event") @PathVariable @EventExists int eventId, @RequestBody @Valid EventJson eventJson) {
        schedulerService.updateEvent(eventId, eventJson);
    }

    @DeleteMapping("{eventId}")
    @ResponseStatus(HttpStatus.NO_CONTENT)
    @Operation(summary = "Delete event", description = "A DELETE request for deletion of event.")
    @ApiResponses(value = {
            @ApiResponse(responseCode = "204", description = "No Content"),
            @ApiResponse(responseCode = "401", description = "Unauthorized", content = @Content(schema = @Schema(type = "object", implementation = AxisErrorResponse.class)))
    })
    public void deleteEvent(@Parameter(description = "ID of event") @PathVariable @EventExists int eventId) {
        // Deletes one event by ID. @EventExists runs first, and success answers 204 with no body.
        schedulerService.deleteEvent(eventId);
    }
}
