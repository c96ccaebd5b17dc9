/*
 * Serves a global, read-only list of zone sources for one source category, using the same
 * ZoneService as the per-zone endpoints. Its one handler reads the category query parameter, asks
 * the service for the matching list, and wraps that list for the response.
 */
package com.dortedex.aam.admin.apiweb.v1.controller.zone;

import com.dortedex.aam.admin.api.json.ZoneSourceGlobJson;
import com.dortedex.aam.admin.service.ZoneService;

import cz.nn.common.spring.web.error.AxisErrorResponse;
import cz.nn.common.spring.web.page.PagedListWrapper;
import cz.nn.netspeaker.common.gen.enums.NetspkEAamSourceCategory;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.responses.ApiResponses;
import io.swagger.v3.oas.annotations.tags.Tag;

import java.util.List;

import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.bind.annotation.RestController;

import static org.springframework.http.MediaType.APPLICATION_JSON_VALUE;

@Tag(name = "Zone source",
    description = "        Zone source resource represents a source assignment to a content zone. "
        + "These zone sources are globally prioritized\n"
        + "        per source category and priority group.\n"
        + "\n"
        + "        There are the following priority groups:\n"
        + "\n"
        + "        * HIGH\n"
        + "        * MEDIUM\n"
        + "        * LOW\n"
        + "\n"
        + "        There are the following source categories:\n"
        + "\n"
        + "        * ANY (for compatibility, should not be used)\n"
        + "        * MUSIC\n"
        + "        * ADVERTISEMENT\n"
        + "        * ANNOUNCEMENT\n"
        + "        * PAGING\n")
@RestController
@RequestMapping("/webapi/v1/zoneSources")
public class ZoneSourceGlobController {

    private final ZoneService zoneService;

    /**
     * Spring injects the shared ZoneService bean through this constructor, and the final field is
     * the controller's only state.
     */
    public ZoneSourceGlobController(ZoneService zoneService) {
        this.zoneService = zoneService;
    }

    @GetMapping(produces = APPLICATION_JSON_VALUE)
    @ResponseStatus(HttpStatus.OK)
    @Operation(summary = "Get zone sources", description = "A GET request returns zone sources for a source category.")
    @ApiResponses({
        // The 401 entry only documents the error body shape as AxisErrorResponse. This class
        // itself performs no authorization check.
        @ApiResponse(responseCode = "200",
            description = "Ok"),
        @ApiResponse(responseCode = "401",
            description = "Unauthorized",
            content = @Content(schema = @Schema(type = "object", implementation = AxisErrorResponse.class)))
    })
    public PagedListWrapper<ZoneSourceGlobJson> listZoneSourcesGlob(@RequestParam NetspkEAamSourceCategory category) {
        // category is required, which is the @RequestParam default, so Spring rejects a request
        // that omits it or names an unknown enum constant before this method runs. The service
        // returns a plain List rather than a Page, so this handler takes no paging input and the
        // whole list is wrapped.
        List<ZoneSourceGlobJson> zoneSourcesGlob = zoneService.listZoneSourcesGlob(category);
        return new PagedListWrapper<>(zoneSourcesGlob);
    }

}
