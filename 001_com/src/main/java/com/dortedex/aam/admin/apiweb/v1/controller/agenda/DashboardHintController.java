/*
 * Serves GET /webapi/v1/dashboardHints by handing the call to the injected AgendaService and
 * returning its DashboardHintJson as the JSON body. A client gets its zone, device and source
 * summary from this one request. Spring supplies the service through the only constructor. The
 * controller keeps no state besides that reference, so every request reads through the same
 * service.
 */
package com.dortedex.aam.admin.apiweb.v1.controller.agenda;

import com.dortedex.aam.admin.api.json.DashboardHintJson;
import com.dortedex.aam.admin.service.AgendaService;

import cz.nn.common.spring.web.error.AxisErrorResponse;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.responses.ApiResponses;
import io.swagger.v3.oas.annotations.tags.Tag;

import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.bind.annotation.RestController;

/**
 * Dashboard resource provides a GET method to get dashboard information about zones, devices and sources.
 */
@Tag(name = "Dashboard hints", description = "Gives quick info about zones, devices, sources to avoid sending multiple requests")
@RestController
@RequestMapping(value = "/webapi/v1/dashboardHints")
public class DashboardHintController {

    /**
     * Assigned once in the constructor and never reassigned, so concurrent requests all reach this
     * single service instance.
     */
    private final AgendaService agendaService;

    /**
     * Constructor for the DashboardHintController.
     * @param agendaService An AgendaService instance
     */
    public DashboardHintController(AgendaService agendaService) {
        // No null check is made here, so a missing service would only show up as a
        // NullPointerException on the first request.
        this.agendaService = agendaService;
    }

    /**
     * Static and dynamic dashboard information.
     * @return Hint DTO
     */
    @Operation(summary = "Get hints", description = "A GET request to get quick information about zones, devices and sources")
    @GetMapping(produces = MediaType.APPLICATION_JSON_VALUE)
    @ResponseStatus(HttpStatus.OK)
    @ApiResponses(value = {
            @ApiResponse(responseCode = "200", description = "OK"),
            @ApiResponse(responseCode = "401", description = "Unauthorized", content = {
                    @Content(schema = @Schema(type = "object", implementation = AxisErrorResponse.class))
            })
    })
    public DashboardHintJson getHints() {
        // The DTO is returned bare, unlike the account endpoint, so its own fields form the top
        // level of the JSON body, sent with status 200.
        return agendaService.getHints();
    }
}
