/*
 * Exposes media hardware over REST under /webapi/v1/mediaHws: one endpoint lists every item, and
 * two endpoints add or remove the link between a hardware item and a zone. Each handler passes its
 * input straight to the injected MediaHwService, which does the real lookup and assignment work.
 * The controller keeps no state of its own beyond that service reference, so requests do not
 * depend on one another here. The list comes back whole inside an unpaged wrapper.
 */
package com.dortedex.aam.admin.apiweb.v1.controller.mediahw;

import static org.springframework.http.MediaType.APPLICATION_JSON_VALUE;

import com.dortedex.aam.admin.api.json.MediaHwJson;
import com.dortedex.aam.admin.service.MediaHwService;
import com.dortedex.aam.admin.validation.annotation.SinkExists;
import com.dortedex.aam.admin.validation.annotation.ZoneExists;

import cz.nn.common.spring.web.error.AxisErrorResponse;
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
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.bind.annotation.RestController;

@Tag(name = "Media hardware")
@RestController
@RequestMapping(value = "/webapi/v1/mediaHws")
public class MediaHwController
{
    /**
     * Set once through the constructor and shared by all requests; the controller adds no logic
     * around the calls it makes on it.
     */
    private final MediaHwService mediaHwService;


    public MediaHwController(MediaHwService mediaHwService)
    {
        this.mediaHwService = mediaHwService;
    }


    @GetMapping(produces = APPLICATION_JSON_VALUE)
    @ResponseStatus(HttpStatus.OK)
    @Operation(summary = "Get media hardware's",
            description = "A GET request to get all media hardware's")
    @ApiResponses({
            @ApiResponse(responseCode = "200", description = "OK"),
            @ApiResponse(responseCode = "401", description = "Unauthorized",
                    content = @Content(schema = @Schema(implementation = AxisErrorResponse.class, type = "object")))})
    public UnpagedCollectionWrapper<MediaHwJson> getMediaHws()
    {
        // The service returns the full list, and no paging or filter parameters are accepted, so
        // the response grows with the number of media hardware items.
        List<MediaHwJson> mediaHwJsons = mediaHwService.getMediaHws();

        // Wraps the list so the JSON body is an object holding the collection rather than a bare
        // array.
        return new UnpagedCollectionWrapper<>(mediaHwJsons);
    }

    /**
     * Path variables bind by name, not by position, so hwId and zoneId reach the right parameters
     * even though the URL lists hwId first and the method lists zoneId first.
     */
    @PutMapping("{hwId}/assignedzones/{zoneId}")
    @Operation(summary = "Assign media hw endpoint through monitor sink into zone",
            description = "A GET request to get all media hardware's")
    @ApiResponses({
            @ApiResponse(responseCode = "200", description = "OK"),
            @ApiResponse(responseCode = "401", description = "Unauthorized",
                    content = @Content(schema = @Schema(implementation = AxisErrorResponse.class, type = "object")))})
    public void assignHwToZone(
            @Parameter(description = "ID of zone")
            @PathVariable @ZoneExists Integer zoneId,
            @Parameter(description = "ID of hw media endpoint")
            @PathVariable @SinkExists Integer hwId)
    {
        // The service takes the zone first and the hardware second, which is the reverse of the
        // URL order; swapping these arguments would pass each id in the other's place. With a void
        // return and no @ResponseStatus, Spring answers 200 with an empty body.
        mediaHwService.assignToZone(zoneId, hwId);
    }

    @DeleteMapping("{hwId}/assignedzones/{zoneId}")
    @Operation(summary = "Unassign media hw endpoint through monitor sink from zone",
            description = "A GET request to get all media hardware's")
    @ApiResponses({
            @ApiResponse(responseCode = "200", description = "OK"),
            @ApiResponse(responseCode = "401", description = "Unauthorized",
                    content = @Content(schema = @Schema(implementation = AxisErrorResponse.class, type = "object")))})
    public void unassignHwToZone(
            @Parameter(description = "ID of zone")
            @PathVariable @ZoneExists Integer zoneId,
            @Parameter(description = "ID of hw media endpoint")
            @PathVariable @SinkExists Integer hwId)
    {
        // Uses the same argument order as the assignment call. The DELETE targets the zone link
        // path under the hardware item, not the hardware resource itself.
        mediaHwService.unassignFromZone(zoneId, hwId);
    }

}
