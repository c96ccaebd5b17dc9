/*
 * Exposes a REST resource under /webapi/v1 for reading and changing per-category volumes in a
 * single zone. Every handler holds no state and delegates in one line to ZoneVolumeService. The
 * GET returns the zone's volumes wrapped in a SingleWrapper. Four PUT routes with fixed category
 * segments call updateCurrentVolume with a hard-coded category, while a generic PUT takes the
 * category from the path and calls updateVolume instead. A reset PUT calls resetCurrentVolume, so
 * the URL a client picks decides which service logic runs.
 */
package com.dortedex.aam.admin.apiweb.v1.controller.zone;

import com.dortedex.aam.admin.api.json.CategoryVolumeJson;
import com.dortedex.aam.admin.api.json.ResetVolumeJson;
import com.dortedex.aam.admin.api.json.ZoneVolumesJson;
import com.dortedex.aam.admin.service.ZoneVolumeService;

import cz.nn.common.spring.web.error.AxisErrorResponse;
import cz.nn.common.spring.web.page.SingleWrapper;
import cz.nn.netspeaker.common.gen.enums.NetspkEAamSourceCategory;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.responses.ApiResponses;
import io.swagger.v3.oas.annotations.tags.Tag;

import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.bind.annotation.RestController;

/**
 * The tag text only feeds the generated OpenAPI documentation, and its category list is not
 * derived from NetspkEAamSourceCategory, so a new enum constant must be added here by hand.
 */
@Tag(name = "Zone volumes",
        description =
                "        Zone volumes resource is used to get or modify category volumes in a physical zone.\n\n"
                        + "                             There are the following source categories:\n\n"
                        + "                             * ANY (for compatibility, should not be used)\n"
                        + "                             * MUSIC\n"
                        + "                             * ADVERTISEMENT\n"
                        + "                             * ANNOUNCEMENT\n"
                        + "                             * PAGING\n")
@RestController
@RequestMapping("/webapi/v1")
public class ZoneVolumeController {
    /**
     * The only collaborator, injected through the constructor; no handler keeps anything of its
     * own between requests.
     */
    private final ZoneVolumeService volumeService;

    public ZoneVolumeController(ZoneVolumeService volumeService) {
        this.volumeService = volumeService;
    }

    /**
     * Returns 200 with the service result inside SingleWrapper; zoneId must parse as an int, so a
     * request such as /zones/abc/volumes fails binding before the service is reached.
     */
    @GetMapping(value = "zones/{zoneId}/volumes", produces = "application/json")
    @ResponseStatus(HttpStatus.OK)
    @Operation(summary = "List volumes",
            description = "A GET request to list volume in zone.")
    @ApiResponses(value = {
            @ApiResponse(responseCode = "200", description = "Ok"),
            @ApiResponse(responseCode = "401", description = "Unauthorized",
                    content = @Content(schema = @Schema(type = "object",
                            implementation = AxisErrorResponse.class)))
    })
    public SingleWrapper<ZoneVolumesJson> listVolumes(
            @Parameter(description = "ID of zone")
            @PathVariable int zoneId) {
        return new SingleWrapper<>(volumeService.listVolumes(zoneId));
    }

    /**
     * Spring prefers a literal path segment over a template variable, so PUT
     * /zones/5/volumes/music lands here rather than in updateVolume, even though it also matches
     * zones/{zoneId}/volumes/{category}.
     */
    @PutMapping(value = "zones/{zoneId}/volumes/music", consumes = "application/json")
    @ResponseStatus(HttpStatus.NO_CONTENT)
    @Operation(summary = "Update music volume",
            description = "A PUT request to update music volume in zone.")
    @ApiResponses(value = {
            @ApiResponse(responseCode = "204", description = "No content"),
            @ApiResponse(responseCode = "401", description = "Unauthorized",
                    content = @Content(schema = @Schema(type = "object",
                            implementation = AxisErrorResponse.class)))
    })
    public void updateMusicVolume(
            @Parameter(description = "ID of zone")
            @PathVariable int zoneId,
            @RequestBody CategoryVolumeJson volume) {
        // Calls updateCurrentVolume, while the category route below calls updateVolume; the two
        // service methods are distinct, so this route and /volumes/{category} are not
        // interchangeable.
        volumeService.updateCurrentVolume(zoneId, NetspkEAamSourceCategory.MUSIC, volume);
    }

    /**
     * The literal advertisement segment wins over the {category} template in the same way as for
     * music.
     */
    @PutMapping(value = "zones/{zoneId}/volumes/advertisement", consumes = "application/json")
    @ResponseStatus(HttpStatus.NO_CONTENT)
    @Operation(summary = "Update advertisement volume",
            description = "A PUT request to update advertisement volume in zone.")
    @ApiResponses(value = {
            @ApiResponse(responseCode = "204", description = "No content"),
            @ApiResponse(responseCode = "401", description = "Unauthorized",
                    content = @Content(schema = @Schema(type = "object",
                            implementation = AxisErrorResponse.class)))
    })
    public void updateAdsVolume(
            @Parameter(description = "ID of zone")
            @PathVariable int zoneId,
            @RequestBody CategoryVolumeJson volume) {
        // The category passed to the service is always ADVERTISEMENT for this route.
        volumeService.updateCurrentVolume(zoneId, NetspkEAamSourceCategory.ADVERTISEMENT, volume);
    }

    /**
     * The literal announcement segment takes precedence over the {category} template.
     */
    @PutMapping(value = "zones/{zoneId}/volumes/announcement", consumes = "application/json")
    @ResponseStatus(HttpStatus.NO_CONTENT)
    @Operation(summary = "Update announcement volume",
            description = "A PUT request to update announcement volume in zone.")
    @ApiResponses(value = {
            @ApiResponse(responseCode = "204", description = "No content"),
            @ApiResponse(responseCode = "401", description = "Unauthorized",
                    content = @Content(schema = @Schema(type = "object",
                            implementation = AxisErrorResponse.class)))
    })
    public void updateAnnVolume(
            @Parameter(description = "ID of zone")
            @PathVariable int zoneId,
            @RequestBody CategoryVolumeJson volume) {
        // The category passed to the service is always ANNOUNCEMENT for this route.
        volumeService.updateCurrentVolume(zoneId, NetspkEAamSourceCategory.ANNOUNCEMENT, volume);
    }

    /**
     * The literal paging segment takes precedence over the {category} template.
     */
    @PutMapping(value = "zones/{zoneId}/volumes/paging", consumes = "application/json")
    @ResponseStatus(HttpStatus.NO_CONTENT)
    @Operation(summary = "Update paging volume",
            description = "A PUT request to update paging volume in zone.")
    @ApiResponses(value = {
            @ApiResponse(responseCode = "204", description = "No content"),
            @ApiResponse(responseCode = "401", description = "Unauthorized",
                    content = @Content(schema = @Schema(type = "object",
                            implementation = AxisErrorResponse.class)))
    })
    public void updatePagingVolume(
            @Parameter(description = "ID of zone")
            @PathVariable int zoneId,
            @RequestBody CategoryVolumeJson volume) {
        // The category passed to the service is always PAGING for this route.
        volumeService.updateCurrentVolume(zoneId, NetspkEAamSourceCategory.PAGING, volume);
    }

    /**
     * Receives every category segment that has no literal route of its own, for example ANY. Path
     * matching and Spring's default enum conversion are both case-sensitive, so PUT
     * /zones/3/volumes/MUSIC comes here with MUSIC, whereas /zones/3/volumes/music goes to
     * updateMusicVolume. A segment with no matching constant fails conversion, and the service is
     * not called.
     */
    @PutMapping(value = "zones/{zoneId}/volumes/{category}", consumes = "application/json")
    @ResponseStatus(HttpStatus.NO_CONTENT)
    @Operation(summary = "Update volume for category",
            description = "A PUT request to update volume in zone for given category.")
    @ApiResponses(value = {
            @ApiResponse(responseCode = "204", description = "No content"),
            @ApiResponse(responseCode = "401", description = "Unauthorized",
                    content = @Content(schema = @Schema(type = "object",
                            implementation = AxisErrorResponse.class)))
    })
    public void updateVolume(
            @Parameter(description = "ID of zone")
            @PathVariable int zoneId,
            @Parameter(description = "Category of source")
            @PathVariable NetspkEAamSourceCategory category, @RequestBody CategoryVolumeJson volume) {
        // Uses updateVolume, not updateCurrentVolume, so the same category can reach different
        // service logic depending on which URL was used.
        volumeService.updateVolume(zoneId, category, volume);
    }

    /**
     * The /reset suffix keeps this route apart from the update routes, and any enum constant,
     * including ANY, is accepted as the category.
     */
    @PutMapping(value = "zones/{zoneId}/volumes/{category}/reset", consumes = "application/json")
    @ResponseStatus(HttpStatus.NO_CONTENT)
    @Operation(summary = "Reset volume for category",
            description = "A PUT request to reset volume in zone for given category.")
    @ApiResponses(value = {
            @ApiResponse(responseCode = "204", description = "No content"),
            @ApiResponse(responseCode = "401", description = "Unauthorized",
                    content = @Content(schema = @Schema(type = "object",
                            implementation = AxisErrorResponse.class)))
    })
    public void resetVolume(
            @Parameter(description = "ID of zone")
            @PathVariable int zoneId,
            @Parameter(description = "Category of source")
            @PathVariable NetspkEAamSourceCategory category, @RequestBody ResetVolumeJson resetVolumeJson) {
        // Both the category and the ResetVolumeJson body are passed on unchanged; the handler
        // returns nothing, so the client receives 204.
        volumeService.resetCurrentVolume(zoneId, category, resetVolumeJson);
    }
}
