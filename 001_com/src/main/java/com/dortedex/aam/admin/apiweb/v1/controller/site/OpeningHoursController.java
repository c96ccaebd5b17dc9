/*
 * Exposes REST endpoints under /webapi/v1/openingHours that read, replace and remove opening
 * hours, either for the whole site or for one zone named in the path. Each handler binds the JSON
 * body or the zoneId path segment and passes it to the injected OpeningHoursService. The handler
 * then either returns nothing with status 204 or wraps the service result in a SingleWrapper with
 * status 200. The class keeps no state besides the service reference, and the handlers do not
 * depend on each other's call order.
 */
package com.dortedex.aam.admin.apiweb.v1.controller.site;

import com.dortedex.aam.admin.service.OpeningHoursService;

import cz.nn.common.spring.web.error.AxisErrorResponse;
import cz.nn.common.spring.web.page.SingleWrapper;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.responses.ApiResponses;

import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/webapi/v1/openingHours")
public class OpeningHoursController {

    /**
     * Sole collaborator, injected through the constructor; this class does no checks of its own on
     * a body or zoneId before delegating to it.
     */
    private final OpeningHoursService openingHoursService;

    public OpeningHoursController(OpeningHoursService openingHoursService) {
        this.openingHoursService = openingHoursService;
    }

    /**
     * The site variant has no id in the path, so only the parsed body is forwarded. The method
     * returns void, so a successful call gives the client an empty 204 response.
     */
    @PutMapping(value = "/site", consumes = "application/json")
    @ResponseStatus(HttpStatus.NO_CONTENT)
    @Operation(summary = "Update opening hours for site", description = "A PUT request to update opening hours for site")
    @ApiResponses({
            @ApiResponse(responseCode = "204", description = "No content"),
            @ApiResponse(responseCode = "401", description = "Unauthorized", content = @Content(schema = @Schema(type = "object", implementation = AxisErrorResponse.class)))
    })
    public void updateOpeningHoursForSite(@RequestBody OpeningHoursJson openingHoursJson) {
        openingHoursService.updateOpeningHoursForSite(openingHoursJson);
    }

    /**
     * zoneId is bound from the path segment, so PUT /webapi/v1/openingHours/zones/5 calls the
     * service with 5 and the parsed body. A segment that cannot be converted to an Integer is
     * rejected by Spring's binding before this method runs.
     */
    @PutMapping(value = "/zones/{zoneId}", consumes = "application/json")
    @ResponseStatus(HttpStatus.NO_CONTENT)
    @Operation(summary = "Update opening hours for zone", description = "A PUT request to update opening hours for zone")
    @ApiResponses({
            @ApiResponse(responseCode = "204", description = "No content"),
            @ApiResponse(responseCode = "401", description = "Unauthorized", content = @Content(schema = @Schema(type = "object", implementation = AxisErrorResponse.class)))
    })
    public void updateOpeningHoursForZone(@Parameter(description = "ID of zone") @PathVariable Integer zoneId, @RequestBody OpeningHoursJson openingHoursJson) {
        openingHoursService.updateOpeningHoursForZone(zoneId, openingHoursJson);
    }

    /**
     * Deletes by zone id alone; no request body is read, and success again yields an empty 204.
     */
    @DeleteMapping("/zones/{zoneId}")
    @ResponseStatus(HttpStatus.NO_CONTENT)
    @Operation(summary = "Delete opening hours for zone", description = "A DELETE request to delete opening hours for zone")
    @ApiResponses({
            @ApiResponse(responseCode = "204", description = "No content"),
            @ApiResponse(responseCode = "401", description = "Unauthorized", content = @Content(schema = @Schema(type = "object", implementation = AxisErrorResponse.class)))
    })
    public void deleteOpeningHoursForZone(@Parameter(description = "ID of zone") @PathVariable Integer zoneId) {
        openingHoursService.deleteOpeningHoursForZone(zoneId);
    }

    /**
     * Shares the /zones/{zoneId} path with the PUT and DELETE handlers, and Spring chooses among
     * them by HTTP method. The service result is returned inside a SingleWrapper rather than as a
     * bare object.
     */
    @GetMapping(value = "/zones/{zoneId}", produces = "application/json")
    @ResponseStatus(HttpStatus.OK)
    @Operation(summary = "Get opening hours for zone", description = "A GET request to get opening hours for zone")
    @ApiResponses({
            @ApiResponse(responseCode = "200", description = "OK"),
            @ApiResponse(responseCode = "401", description = "Unauthorized", content = @Content(schema = @Schema(type = "object", implementation = AxisErrorResponse.class)))
    })
    public SingleWrapper<OpeningHoursJson> getOpeningHoursForZone(@Parameter(description = "ID of zone") @PathVariable Integer zoneId) {
        OpeningHoursJson openHoursJson = openingHoursService.getOpeningHoursForZone(zoneId);
        return new SingleWrapper<>(openHoursJson);
    }

    /**
     * Site-level read with no path variable; the result is wrapped the same way as the zone read.
     */
    @GetMapping(value = "/site", produces = "application/json")
    @ResponseStatus(HttpStatus.OK)
    @Operation(summary = "Get opening hours for site", description = "A GET request to get opening hours for site")
    @ApiResponses({
            @ApiResponse(responseCode = "200", description = "OK"),
            @ApiResponse(responseCode = "401", description = "Unauthorized", content = @Content(schema = @Schema(type = "object", implementation = AxisErrorResponse.class)))
    })
    public SingleWrapper<OpeningHoursJson> getOpeningHoursForSite() {
        OpeningHoursJson openHoursJson = openingHoursService.getOpeningHoursForSite();
        return new SingleWrapper<>(openHoursJson);
    }

}
