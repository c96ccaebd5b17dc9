/*
 * Exposes batch endpoints under /webapi/v1/zones that assign sinks to, or unassign them from, one
 * zone given in the path and checked by @ZoneExists. Each sink ID in the body gets its own service
 * call inside its own try block, so a failure for one ID does not stop the others. IDs whose call
 * returns normally are added to the returned SimpleBatchResponse, and failed ones are simply left
 * out. The status is 200 even when no ID succeeds.
 */
package com.dortedex.aam.admin.apiweb.v1.controller.sink;

import com.dortedex.aam.admin.service.SinkService;
import com.dortedex.aam.admin.validation.annotation.ZoneExists;

import cz.nn.common.spring.web.error.AxisErrorResponse;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.responses.ApiResponses;
import io.swagger.v3.oas.annotations.tags.Tag;

import java.util.Set;

import org.springframework.http.HttpStatus;
import org.springframework.validation.annotation.Validated;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.bind.annotation.RestController;

@Tag(name = "Zone sinks")
@RestController
@RequestMapping("/webapi/v1/zones")
@Validated
public class ZoneSinkController {

	/**
	 * The single service used for both batch operations; it is the same SinkService type that
	 * SinkController uses for single assignments.
	 */
	private final SinkService zoneSinkService;

	public ZoneSinkController(SinkService zoneSinkService) {
		this.zoneSinkService = zoneSinkService;
	}

	@PostMapping("{zoneId}/sinksAssignment")
	@ResponseStatus(HttpStatus.OK)
	@Operation(summary = "Assign sinks to zone.",
			description = "A POST request to assign multiple sinks to concrete zone.\n" +
					"When such sink is already present in other zone it will be removed first " +
					"and afterwards added (in fact move).")
	@ApiResponses({
			@ApiResponse(responseCode = "200", description = "OK"),
			@ApiResponse(responseCode = "401", description = "Unauthorized",
					content = @Content(schema = @Schema(type = "object", implementation = AxisErrorResponse.class)))
	})
	public SimpleBatchResponse assignZoneSinkBatch(@Parameter(description = "ID of zone")
												   @PathVariable @ZoneExists Integer zoneId,
												   @RequestBody SinksBulkJson sinksBulkJson) {
		// A new response object for each request, so successes from different requests never mix.
		SimpleBatchResponse simpleBatchResponse = new SimpleBatchResponse();
		// An empty set produces a response with no successful IDs. A missing set is null, and
		// iterating it throws before any try block is entered, which fails the whole request.
		Set<Integer> sinkIds = sinksBulkJson.getSinkIds();

		// Set iteration has no guaranteed order. With IDs {3, 7} where only 7 fails, the response
		// lists just 3.
		for (Integer sinkId : sinkIds) {
			try {
				// Any exception, including one for an unknown sink ID, is caught and the ID is
				// skipped. This method does not undo assignments that already succeeded earlier in
				// the loop.
				zoneSinkService.assignSinkToZone(zoneId, sinkId);
				// This line runs only when the service call above returns without throwing.
				simpleBatchResponse.getSuccessfulIds().add(sinkId);
			} catch (Exception ignored) {
			}
		}

		return simpleBatchResponse;
	}

	@PostMapping("{zoneId}/sinksUnassignment")
	@ResponseStatus(HttpStatus.OK)
	@Operation(summary = "Unassign sinks from zone.",
			description = "A POST request to unassign multiple sinks from concrete zone.")
	@ApiResponses({
			@ApiResponse(responseCode = "200", description = "OK"),
			@ApiResponse(responseCode = "401", description = "Unauthorized",
					content = @Content(schema = @Schema(type = "object", implementation = AxisErrorResponse.class)))
	})
	public SimpleBatchResponse unassignZoneSinkBatch(@Parameter(description = "ID of zone")
													 @PathVariable @ZoneExists Integer zoneId,
													 @RequestBody SinksBulkJson sinksBulkJson) {
		SimpleBatchResponse simpleBatchResponse = new SimpleBatchResponse();
		// Same null and empty handling of the set as in the assignment batch.
		Set<Integer> sinkIds = sinksBulkJson.getSinkIds();

		for (Integer sinkId : sinkIds) {
			try {
				// Same per-ID pattern as the assignment batch. A failure here leaves the ID out of
				// successfulIds and processing continues with the next ID.
				zoneSinkService.deleteSinkFromZone(zoneId, sinkId);
				simpleBatchResponse.getSuccessfulIds().add(sinkId);
			} catch (Exception ignored) {
			}
		}

		// The response lists the IDs whose unassignment returned normally; the caller can find the
		// failures by comparing this list with the IDs it sent.
		return simpleBatchResponse;

	}
}
