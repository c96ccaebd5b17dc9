package com.dortedex.aam.admin.apiweb.v1.controller.sinkstat;

import com.dortedex.aam.admin.api.json.ResetSinkstatJson;
import com.dortedex.aam.admin.api.json.SinkstatJson;
import com.dortedex.aam.admin.service.SinkstatService;

import cz.nn.common.spring.web.error.AxisErrorResponse;
import cz.nn.common.spring.web.page.SingleWrapper;
import cz.nn.common.spring.web.page.UnpagedCollectionWrapper;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.responses.ApiResponses;
import io.swagger.v3.oas.annotations.tags.Tag;

import java.util.List;

import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PatchMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.bind.annotation.RestController;

/**
 * SinkstatController is a REST controller designed for handling requests related to sink statistics.
 * This controller contains several endpoints for resetting and retrieving the tracked statistics of sinks.
 * The controller uses a SinkstatService object to perform the actual operations.
 *
 */
@Tag(name = "Sink Stats", description =
    "Sink Stats resource provides management about statistics of playing sink.")
@RestController
@RequestMapping(value = "/webapi/v1/sinkstats")
public class SinkstatController {
    /**
     * Constructor-injected and final; every endpoint here only delegates to this service and wraps
     * the result.
     */
    private final SinkstatService sinkstatService;

    public SinkstatController(SinkstatService sinkstatService) {
        this.sinkstatService = sinkstatService;
    }

    /**
     * Resets the statistics of a given sink according to the request body,
     * using the provided sink id.
     *
     * @param sinkId
     *      The identifier for the target sink.
     * @param resetSinkstatJson
     *      The reset parameters for the sink statistics.
     */
    @PatchMapping(value = "{sinkId}", consumes = "application/merge-patch+json")
    @ResponseStatus(HttpStatus.NO_CONTENT)
    @Operation(summary = "Update sink stats", description = "A PATCH request to update sink stats")
    @ApiResponses(value = {
        @ApiResponse(responseCode = "204", description = "No content"),
        @ApiResponse(responseCode = "401",
            description = "Unauthorized",
            content = @Content(schema = @Schema(type = "object", implementation = AxisErrorResponse.class)))
    })
    public void updateSinkstat(@Parameter(description = "ID of sink") @PathVariable Integer sinkId,
        @RequestBody ResetSinkstatJson resetSinkstatJson) {
        // Only application/merge-patch+json bodies match this mapping, so a plain application/json
        // request gets 415 before reaching here. A non-numeric sinkId fails conversion with 400.
        // On success the response is 204 with no body.
        sinkstatService.resetSinkstat(sinkId, resetSinkstatJson);
    }

    /**
     * Controller method to process PATCH requests and update statistics of all sinks.
     * This method calls the `resetAllSinkstats` method of `SinkstatService` passing the provided payload.
     *
     * @param resetSinkstatJson
     *     {@link ResetSinkstatJson} containing the parameters required to update all sink statistics.
     */
    @PatchMapping(consumes = "application/merge-patch+json")
    @ResponseStatus(HttpStatus.NO_CONTENT)
    @Operation(summary = "Update all sink stats", description = "A PATCH request to update all sink stats")
    @ApiResponses(value = {
        @ApiResponse(responseCode = "204", description = "No content"),
        @ApiResponse(responseCode = "401",
            description = "Unauthorized",
            content = @Content(schema = @Schema(type = "object", implementation = AxisErrorResponse.class)))
    })
    public void updateSinkstats(@RequestBody ResetSinkstatJson resetSinkstatJson) {
        // Takes the same body type as the single-sink reset but applies it to every sink in one
        // call. Mapped on the collection root, so PATCH /webapi/v1/sinkstats lands here and PATCH
        // /webapi/v1/sinkstats/{sinkId} goes to updateSinkstat.
        sinkstatService.resetAllSinkstats(resetSinkstatJson);
    }


    /**
     * This method retrieves a single piece of sink statistics.
     *
     * @param sinkId
     *      The ID of the sink for which to retrieve statistics.
     * @return
     *      A SingleWrapper containing the sink statistics data.
     */
    @GetMapping(value = "{sinkId}", produces = MediaType.APPLICATION_JSON_VALUE)
    @ResponseStatus(HttpStatus.OK)
    @Operation(summary = "Get sink stats", description = "A GET request to get sink stats")
    @ApiResponses(value = {
        @ApiResponse(responseCode = "200", description = "Ok"),
        @ApiResponse(responseCode = "401",
            description = "Unauthorized",
            content = @Content(schema = @Schema(type = "object", implementation = AxisErrorResponse.class)))
    })
    public SingleWrapper<SinkstatJson> getSinkstat(
        @Parameter(description = "ID of sink") @PathVariable Integer sinkId) {

        // sinkId comes from the path; a non-numeric value fails conversion with 400 before this
        // call.
        SinkstatJson sinkstat = sinkstatService.getSinkstat(sinkId);

        // Wrapped so the response uses the SingleWrapper JSON envelope, in step with the
        // collection endpoint's use of a wrapper.
        return new SingleWrapper<>(sinkstat);
    }

    /**
     * This method retrieves list of current sink statistics.
     *
     * @return
     *  UnpagedCollectionWrapper which includes a List of SinkstatJson objects.
     */
    @GetMapping(produces = MediaType.APPLICATION_JSON_VALUE)
    @ResponseStatus(HttpStatus.OK)
    @Operation(summary = "Get all sink stats", description = "A GET request to get all sink stats")
    @ApiResponses(value = {
        @ApiResponse(responseCode = "200", description = "Ok"),
        @ApiResponse(responseCode = "401",
            description = "Unauthorized",
            content = @Content(schema = @Schema(type = "object", implementation = AxisErrorResponse.class)))
    })
    public UnpagedCollectionWrapper<SinkstatJson> getSinkstats() {

        List<SinkstatJson> sinkstat = sinkstatService.getSinkstats();

        // Returned whole, with no paging parameters, so the response grows with the number of
        // sinks the service reports.
        return new UnpagedCollectionWrapper<>(sinkstat);
    }
}
