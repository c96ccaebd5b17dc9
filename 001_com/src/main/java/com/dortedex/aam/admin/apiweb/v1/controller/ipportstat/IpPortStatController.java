/*
 * Exposes two HTTP endpoints over NetIpPortStatService for the list of used ports: a POST that
 * asks the service to update the list and returns 204 with no body, and a GET that first waits on
 * the service and then reads the list. The controller holds no state of its own. Any ordering
 * between a POST and a later GET lives in the service, and the GET blocks only through
 * checkIpPortCommandAndWait.
 */
package com.dortedex.aam.admin.apiweb.v1.controller.ipportstat;

import com.dortedex.aam.admin.api.json.IpPortStatJson;
import com.dortedex.aam.admin.service.NetIpPortStatService;

import cz.nn.common.spring.web.error.AxisErrorResponse;
import cz.nn.common.spring.web.page.UnpagedCollectionWrapper;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.responses.ApiResponses;
import io.swagger.v3.oas.annotations.tags.Tag;

import java.util.List;

import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.bind.annotation.RestController;

@Tag(name = "IP Port Stat", description = "IP Port Stat resource is used to get or update a list of used ports.")
@RestController
@RequestMapping(value = "/webapi/v1/ipPortStat")
public class IpPortStatController {

	/**
	 * Injected through the constructor and shared by both endpoints; all port data and any pending
	 * update live behind it.
	 */
	private final NetIpPortStatService ipPortStatService;

	public IpPortStatController(NetIpPortStatService ipPortStatService) {
		this.ipPortStatService = ipPortStatService;
	}

	@GetMapping(produces = {MediaType.APPLICATION_JSON_VALUE})
	@ResponseStatus(HttpStatus.OK)
	@Operation(summary = "Get list of used ports", description = "A GET request to get list of used ports")
	@ApiResponses(value = {
			@ApiResponse(responseCode = "200", description = "OK"),
			@ApiResponse(responseCode = "401", description = "Unauthorized", content = @Content(
					schema = @Schema(type = "object", implementation = AxisErrorResponse.class))) })
	public UnpagedCollectionWrapper<IpPortStatJson> getUsedPorts() throws InterruptedException {
		// Runs before the read so that the returned list reflects whatever the service waits for.
		// An InterruptedException thrown here propagates out of the request instead of a partial
		// list being returned.
		ipPortStatService.checkIpPortCommandAndWait();
		List<IpPortStatJson> ports = ipPortStatService.getUsedPorts();
		// The whole list is returned in one wrapper with no paging.
		return new UnpagedCollectionWrapper<>(ports);
	}

	@PostMapping
	@ResponseStatus(HttpStatus.NO_CONTENT)
	@Operation(summary = "Update list of used ports", description = "A POST request to update the list of used ports." +
			" This has to be called before calling GET to retrieve the most recent ports in used.")
	@ApiResponses(value = {
			@ApiResponse(responseCode = "200", description = "OK"),
			@ApiResponse(responseCode = "401", description = "Unauthorized", content = @Content(
					schema = @Schema(type = "object", implementation = AxisErrorResponse.class))) })
	public void updateUsedPorts() {
		ipPortStatService.updateUsedPorts();
	}

}
