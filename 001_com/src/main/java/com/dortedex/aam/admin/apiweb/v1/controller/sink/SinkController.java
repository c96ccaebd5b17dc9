/*
 * Exposes REST endpoints under /webapi/v1/sinks to read a sink, read its playing state, change its
 * volume, and add, remove or bulk-clear its zone assignments. The class is @Validated, so the
 * @ZoneExists and @SinkExists constraints check path IDs before any service call. The volume body
 * is checked through @Valid. The zoneSinkService field handles assignment and volume calls, and
 * the sinkService field handles reads and bulk unassignment. Nothing else is held, so requests
 * need no particular order.
 */
package com.dortedex.aam.admin.apiweb.v1.controller.sink;

import com.dortedex.aam.admin.api.json.SinkJson;
import com.dortedex.aam.admin.service.SinkService;
import com.dortedex.aam.admin.validation.annotation.SinkExists;
import com.dortedex.aam.admin.validation.annotation.ZoneExists;

import cz.nn.common.spring.web.page.SingleWrapper;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.responses.ApiResponses;
import io.swagger.v3.oas.annotations.tags.Tag;

import javax.validation.Valid;

import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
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
@RequestMapping("/webapi/v1/sinks")
@Tag(name = "Sinks")
@Validated
public class SinkController {

	/**
	 * Two references of the same type, split by use in the handlers below. Spring's resolution of
	 * the two constructor parameters decides which bean each one receives.
	 */
	private final SinkService zoneSinkService;
	private final SinkService sinkService;

	public SinkController(SinkService zoneSinkService, SinkService sinkService) {
		this.zoneSinkService = zoneSinkService;
		this.sinkService = sinkService;
	}

	@Operation(summary = "Assign a zone to sink",
			description = "A PUT request for assigning a zone to sink. When such assignment already exists then remove it.")
	@ApiResponses({
			@ApiResponse(responseCode = "204", description = "No Content")
	})
	@PutMapping("{sinkId}/assignedzones/{zoneId}")
	@ResponseStatus(HttpStatus.NO_CONTENT)
	public void assignZoneSink(@Parameter(description = "ID of zone")
							   @PathVariable @ZoneExists Integer zoneId,
							   @Parameter(description = "ID of sink")
							   @PathVariable @SinkExists Integer sinkId) {
		// Mind the argument order: the URL puts sinkId first, but the service takes zoneId first.
		zoneSinkService.assignSinkToZone(zoneId, sinkId);
	}

	@Operation(summary = "Remove zone from sink.", description = "A DELETE request to remove zone - sink assignment.")
	@ApiResponses({
			@ApiResponse(responseCode = "204", description = "No Content")
	})
	@DeleteMapping("{sinkId}/assignedzones/{zoneId}")
	@ResponseStatus(HttpStatus.NO_CONTENT)
	public void deleteZoneSink(@Parameter(description = "ID of zone")
							   @PathVariable @ZoneExists Integer zoneId,
							   @Parameter(description = "ID of sink")
							   @PathVariable @SinkExists Integer sinkId) {
		// Same argument order as the assignment call: zoneId first, then sinkId.
		zoneSinkService.deleteSinkFromZone(zoneId, sinkId);
	}

	@Operation(summary = "Retrieve a Sink", description = "A GET request to get a sink including assigned zones")
	@ApiResponses({
			@ApiResponse(responseCode = "200", description = "Success")
	})
	@GetMapping(value = "{sinkId}", produces = MediaType.APPLICATION_JSON_VALUE)
	public SingleWrapper<SinkJson> getSink(@Parameter(description = "ID of sink") @PathVariable @SinkExists Integer sinkId) {
		// By this point @SinkExists has already turned away IDs that failed its check, so only IDs
		// that passed reach the service.
		SinkJson sinkJson = sinkService.getSink(sinkId);
		return new SingleWrapper<>(sinkJson);
	}

	@Operation(summary = "Retrieve a playing Sink",
			description = "A GET request to get info about playing sink. This data is available only during playing."
					+ " Otherwise the result status 404 is returned.")
	@ApiResponses({
			@ApiResponse(responseCode = "200", description = "Success")
	})
	@GetMapping(value = "{sinkId}/playing", produces = MediaType.APPLICATION_JSON_VALUE)
	public SingleWrapper<PlayingSinkJson> getSinkPlaying(@Parameter(description = "ID of sink") @PathVariable @SinkExists Integer sinkId) {
		// This method sets no status itself. The 404 named in the description must come from the
		// service call or from error handling; here the result is only wrapped.
		PlayingSinkJson sinkJson = sinkService.getSinkPlaying(sinkId);
		return new SingleWrapper<>(sinkJson);
	}

	@Operation(summary = "Update a Sink Volume", description = "A PUT request to update volume of sink (device)")
	@ApiResponses({
			@ApiResponse(responseCode = "204", description = "No Content")
	})
	@PutMapping("{sinkId}/volume")
	@ResponseStatus(HttpStatus.NO_CONTENT)
	public void updateSinkPlaying(@Parameter(description = "ID of sink")
								  @PathVariable @SinkExists Integer sinkId,
								  @RequestBody @Valid SinkVolumePropJson sinkVolumePropJson) {
		// If the body fails its @Valid constraints, the request is rejected before this line and
		// the service is never called. Volume changes go through zoneSinkService, not sinkService.
		zoneSinkService.updateSinkVolume(sinkId, sinkVolumePropJson);
	}

	@Operation(summary = "Unassign multiple sinks from zones",
			description = "A POST request which tries to unassign multiple sinks from any zones. " +
					"It does not check, if e.g. the sinks exist or if the sinks are assigned to any zone. " +
					"But, if a sink exists and is assigned to any zone, it will be unassigned.")
	@ApiResponses({
			@ApiResponse(responseCode = "204", description = "No Content")
	})
	@PostMapping("unassign")
	@ResponseStatus(HttpStatus.NO_CONTENT)
	public void unassignSinks(@RequestBody SinksBulkJson sinksBulkJson){
		// Unlike the other endpoints, this one checks no IDs. The set goes to the service as
		// received, and a body without sinkIds passes null.
		sinkService.unassignSinks(sinksBulkJson.getSinkIds());
	}

}
