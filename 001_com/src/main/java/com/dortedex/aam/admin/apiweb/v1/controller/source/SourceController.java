/*
 * Exposes the administrative REST API for audio sources under /webapi/v1/sources. It covers
 * listing and filtering, single-source create, read, replace, delete and merge patch, and
 * sub-resources for RTP payload types, playlist items (single and batch), media hardware links,
 * priority ordering and zone assignment. Every handler binds its path variables, query parameters
 * and JSON body, then makes exactly one call to the injected SourceService. It then either wraps
 * the result (PagedListWrapper, SingleWrapper or UnpagedCollectionWrapper) or returns nothing and
 * relies on the annotated status. The controller keeps no state besides that service and checks no
 * ordering between calls; class-level @Validated enables Spring method validation, and @Valid on a
 * body makes bean validation run before the handler body.
 */
package com.dortedex.aam.admin.apiweb.v1.controller.source;

import com.dortedex.aam.admin.api.json.PlaylistItemBitJson;
import com.dortedex.aam.admin.api.json.PlaylistItemJson;
import com.dortedex.aam.admin.api.json.PlaylistItemPackJson;
import com.dortedex.aam.admin.api.json.RtpPayloadTypeJson;
import com.dortedex.aam.admin.api.json.SourceJson;
import com.dortedex.aam.admin.api.json.SourcePriorityGroup;
import com.dortedex.aam.admin.api.json.SourceZoneJson;
import com.dortedex.aam.admin.api.json.ZoneSourceGlobJson;
import com.dortedex.aam.admin.service.SourceService;

import cz.nn.common.spring.web.error.AxisErrorResponse;
import cz.nn.common.spring.web.page.PagedListWrapper;
import cz.nn.common.spring.web.page.SingleWrapper;
import cz.nn.common.spring.web.page.UnpagedCollectionWrapper;
import cz.nn.netspeaker.common.gen.enums.NetspkEAamSourceCategory;
import cz.nn.netspeaker.common.gen.enums.NetspkEAamSourceType;
import cz.nn.netspeaker.common.gen.enums.NetspkEAamZoneType;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.responses.ApiResponses;
import io.swagger.v3.oas.annotations.tags.Tag;

import java.util.List;

import javax.json.JsonMergePatch;
import javax.validation.Valid;

import org.springdoc.api.annotations.ParameterObject;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.web.PageableDefault;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.util.MultiValueMap;
import org.springframework.validation.annotation.Validated;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PatchMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.bind.annotation.RestController;

/**
 * Controller for Sources endpoint.
 */
@Tag(name = "Sources", description = "Sources resource is used to create, modify and list of sources.")
@RestController
@RequestMapping("/webapi/v1/sources")
@Validated
public class SourceController {

    /**
     * Sole collaborator, set once through the constructor and final; because Spring controllers
     * are singletons by default, this one instance serves all concurrent requests.
     */
    private final SourceService sourceService;

    public SourceController(SourceService sourceService) {
        this.sourceService = sourceService;
    }

    @GetMapping(
            produces = MediaType.APPLICATION_JSON_VALUE
    )
    @ResponseStatus(HttpStatus.OK)
    @Operation(
            summary = "List sources",
            description = "A GET request to list sources by given criteria"
    )
    @ApiResponses(value = {
            @ApiResponse(responseCode = "200", description = "Ok"),
            @ApiResponse(responseCode = "401", description = "Unauthorized",
                    content = @Content(schema = @Schema(type = "object", implementation = AxisErrorResponse.class)))
    })
    public PagedListWrapper<SourceJson> getSources(@ParameterObject @PageableDefault(sort = "name") Pageable pageable,
                                                   @RequestParam(value = "query", required = false) String query,
                                                   @RequestParam(value = "sourceType", required = false) List<NetspkEAamSourceType> sourceType,
                                                   @RequestParam(value = "category", required = false) NetspkEAamSourceCategory category,
                                                   @RequestParam(value = "zoneId", required = false) Integer zoneId,
                                                   @RequestParam(value = "deviceZoneId", required = false) Integer deviceZoneId,
                                                   @RequestParam(value = "deviceTypes", required = false) List<String> deviceTypes,
                                                   @RequestParam(value = "isBridge", required = false) Boolean isBridge
    ) {
        // Filters are forwarded by position, so keep this order aligned with
        // SourceService.getSources; zoneId and deviceZoneId are both Integer, so swapping them
        // would still compile.
        Page<SourceJson> sources = sourceService.getSources(pageable, query, sourceType, category, zoneId, deviceZoneId, deviceTypes, isBridge);
        // The service's Page is wrapped as is; the JSON shape of the list response is defined by
        // PagedListWrapper.
        return new PagedListWrapper<>(sources);
    }

    /**
     * Generic filter endpoint. The path "filtered" is a literal segment, which Spring prefers over
     * the "{sourceId}" pattern, so GET /sources/filtered lands here and never in getSource. The
     * default sort property is "source.name", not "name" as in getSources, so a sort value
     * accepted by one list endpoint is not necessarily accepted by the other.
     */
    @GetMapping(value = "filtered",
            produces = MediaType.APPLICATION_JSON_VALUE
    )
    @ResponseStatus(HttpStatus.OK)
    @Operation(
            summary = "List sources by general filter",
            description = "A GET request to list sources by given general filter"
    )
    @ApiResponses(value = {
            @ApiResponse(responseCode = "200", description = "Ok"),
            @ApiResponse(responseCode = "401", description = "Unauthorized",
                    content = @Content(schema = @Schema(type = "object", implementation = AxisErrorResponse.class)))
    })
    public PagedListWrapper<SourceJson> getSourcesFiltered(@RequestParam MultiValueMap<String, String> allRequestParams,
                                                           @ParameterObject @PageableDefault(sort = "source.name") Pageable pageable) {
        // A MultiValueMap bound with @RequestParam and no name receives every query parameter,
        // including page, size and sort; for ?status=A&page=1&sort=source.name the map holds all
        // three keys while Pageable also reads page 1, so the service sees the paging keys
        // alongside the filters.
        Page<SourceJson> sources = sourceService.getSourcesFiltered(allRequestParams, pageable);
        return new PagedListWrapper<>(sources);
    }

    /**
     * Fetches one source by id. A non-numeric id fails Integer conversion and is rejected before
     * the service runs; what an unknown numeric id produces is decided by the service.
     */
    @GetMapping(
            value = "{sourceId}",
            produces = MediaType.APPLICATION_JSON_VALUE
    )
    @ResponseStatus(HttpStatus.OK)
    @Operation(
            summary = "Get source",
            description = "A GET request to get source"
    )
    @ApiResponses(value = {
            @ApiResponse(responseCode = "200", description = "Ok"),
            @ApiResponse(responseCode = "401", description = "Unauthorized",
                    content = @Content(schema = @Schema(type = "object", implementation = AxisErrorResponse.class)))
    })
    public SingleWrapper<SourceJson> getSource(@Parameter(name = "ID of source") @PathVariable Integer sourceId) {
        SourceJson source = sourceService.getSource(sourceId);
        // Wrapping in SingleWrapper gives the same envelope as the other single-object endpoints
        // in this controller.
        return new SingleWrapper<>(source);
    }

    @DeleteMapping(value = "{sourceId}")
    @ResponseStatus(HttpStatus.NO_CONTENT)
    @Operation(
            summary = "Delete source",
            description = "A DELETE request to delete source"
    )
    @ApiResponses(value = {
            @ApiResponse(responseCode = "204", description = "No content"),
            @ApiResponse(responseCode = "401", description = "Unauthorized",
                    content = @Content(schema = @Schema(type = "object", implementation = AxisErrorResponse.class)))
    })
    public void deleteSource(@Parameter(name = "ID of source") @PathVariable Integer sourceId) {
        sourceService.deleteSource(sourceId);
    }

    /**
     * Replaces a source with a full JSON body and answers 204; the PATCH handler mergeSource on
     * the same path is the partial-update route. The path id is passed to the service as its own
     * argument next to the body.
     */
    @PutMapping(
            value = "{sourceId}",
            consumes = MediaType.APPLICATION_JSON_VALUE
    )
    @ResponseStatus(HttpStatus.NO_CONTENT)
    @Operation(
            summary = "Update source",
            description = "A PUT request to update source"
    )
    @ApiResponses(value = {
            @ApiResponse(responseCode = "204", description = "No content"),
            @ApiResponse(responseCode = "401", description = "Unauthorized",
                    content = @Content(schema = @Schema(type = "object", implementation = AxisErrorResponse.class)))
    })
    public void updateSource(@Parameter(name = "ID of source") @PathVariable Integer sourceId,
                             @RequestBody SourceJson sourceJson) {
        sourceService.updateSource(sourceId, sourceJson);
    }

    @PostMapping(
            consumes = MediaType.APPLICATION_JSON_VALUE,
            produces = MediaType.APPLICATION_JSON_VALUE
    )
    @ResponseStatus(HttpStatus.CREATED)
    @Operation(
            summary = "Create source",
            description = "A POST request to create source"
    )
    @ApiResponses(value = {
            @ApiResponse(responseCode = "201", description = "Created"),
            @ApiResponse(responseCode = "401", description = "Unauthorized",
                    content = @Content(schema = @Schema(type = "object", implementation = AxisErrorResponse.class)))
    })
    public ResponseEntity<SingleWrapper<SourceJson>> createSource(@RequestBody @Valid SourceJson sourceJson) {
        // The client receives the object returned by the service, not the request body it sent.
        SourceJson createdStreamJson = sourceService.createSource(sourceJson);
        // The explicit ResponseEntity sets 201 Created, the same status named in @ResponseStatus.
        return new ResponseEntity<>(new SingleWrapper<>(createdStreamJson), HttpStatus.CREATED);
    }

    /**
     * Replaces one RTP payload type of a source; both ids come from the path and the body holds
     * the new values; the reply is 204.
     */
    @PutMapping(
            value = "{sourceId}/rtpPayloads/{payloadTypeId}",
            consumes = MediaType.APPLICATION_JSON_VALUE
    )
    @ResponseStatus(HttpStatus.NO_CONTENT)
    @Operation(
            summary = "Update source's payload type",
            description = "A PUT request to update source's payload type"
    )
    @ApiResponses(value = {
            @ApiResponse(responseCode = "204", description = "No content"),
            @ApiResponse(responseCode = "401", description = "Unauthorized",
                    content = @Content(schema = @Schema(type = "object", implementation = AxisErrorResponse.class)))
    })
    public void updatePayloadType(@Parameter(name = "ID of source") @PathVariable Integer sourceId,
                                  @Parameter(name = "ID of payload type") @PathVariable Integer payloadTypeId,
                                  @RequestBody RtpPayloadTypeJson payloadTypeJson) {
        // Source id first, payload type id second; both are Integer, so swapping them would
        // compile silently.
        sourceService.updateSourceRtpPayload(sourceId, payloadTypeId, payloadTypeJson);
    }

    /**
     * A PUT with no body that only names the source. The route refreshStream is handled by the
     * service method cleanNetSourceEntries, so that is where the effect of a refresh is defined.
     */
    @PutMapping(
            value = "{sourceId}/netSources/refreshStream"
    )
    @ResponseStatus(HttpStatus.NO_CONTENT)
    @Operation(
            summary = "Refresh net source stream",
            description = "A PUT request to refresh net source stream"
    )
    @ApiResponses(value = {
            @ApiResponse(responseCode = "204", description = "No content"),
            @ApiResponse(responseCode = "401", description = "Unauthorized",
                    content = @Content(schema = @Schema(type = "object", implementation = AxisErrorResponse.class)))
    })
    public void cleanNetSourceEntries(@Parameter(name = "ID of source") @PathVariable Integer sourceId) {
        sourceService.cleanNetSourceEntries(sourceId);
    }

    /**
     * Deletes one payload type, addressed by source id and payload type id from the path; 204 on
     * success.
     */
    @DeleteMapping(
            value = "{sourceId}/rtpPayloads/{payloadTypeId}"
    )
    @ResponseStatus(HttpStatus.NO_CONTENT)
    @Operation(
            summary = "Delete payload type",
            description = "A DELETE request for deleting an existing a payload type"
    )
    @ApiResponses(value = {
            @ApiResponse(responseCode = "204", description = "No content"),
            @ApiResponse(responseCode = "401", description = "Unauthorized",
                    content = @Content(schema = @Schema(type = "object", implementation = AxisErrorResponse.class)))
    })
    public void deletePayloadType(@Parameter(name = "ID of source") @PathVariable Integer sourceId,
                                  @Parameter(name = "ID of payload type") @PathVariable Integer payloadTypeId) {
        sourceService.deleteSourcePType(sourceId, payloadTypeId);
    }

    /**
     * Adds a payload type to the given source from a JSON body and replies with the stored result.
     */
    @PostMapping(
            value = "{sourceId}/rtpPayloads",
            consumes = MediaType.APPLICATION_JSON_VALUE,
            produces = MediaType.APPLICATION_JSON_VALUE

    )
    @ResponseStatus(HttpStatus.CREATED)
    @Operation(
            summary = "Create payload type",
            description = "A POST request for creating new payload type"
    )
    @ApiResponses(value = {
            @ApiResponse(responseCode = "201", description = "Created"),
            @ApiResponse(responseCode = "401", description = "Unauthorized",
                    content = @Content(schema = @Schema(type = "object", implementation = AxisErrorResponse.class)))
    })
    public ResponseEntity<SingleWrapper<RtpPayloadTypeJson>> createPayloadType(@Parameter(name = "ID of source") @PathVariable Integer sourceId,
                                                                               @RequestBody RtpPayloadTypeJson payloadTypeJson) {
        // The parameter is reassigned to the service's return value, so the response holds the
        // payload type as the service produced it, not the request body.
        payloadTypeJson = sourceService.createSourcePType(sourceId, payloadTypeJson);
        return new ResponseEntity<>(new SingleWrapper<>(payloadTypeJson), HttpStatus.CREATED);
    }

    /**
     * Reads a single payload type; both path ids are needed to address it, the source id and the
     * payload type id.
     */
    @GetMapping(
            value = "{sourceId}/rtpPayloads/{payloadTypeId}",
            produces = MediaType.APPLICATION_JSON_VALUE
    )
    @ResponseStatus(HttpStatus.OK)
    @Operation(
            summary = "Get source payload type",
            description = "A GET request to get source payload type"
    )
    @ApiResponses(value = {
            @ApiResponse(responseCode = "200", description = "Ok"),
            @ApiResponse(responseCode = "401", description = "Unauthorized",
                    content = @Content(schema = @Schema(type = "object", implementation = AxisErrorResponse.class)))
    })
    public SingleWrapper<RtpPayloadTypeJson> getSourcePtype(@Parameter(name = "ID of source") @PathVariable Integer sourceId,
                                                            @Parameter(name = "ID of payload type") @PathVariable Integer payloadTypeId) {
        RtpPayloadTypeJson payloadTypeJson = sourceService.getSourcePType(sourceId, payloadTypeId);
        return new SingleWrapper<>(payloadTypeJson);
    }

    /**
     * Lists every payload type of a source without paging; UnpagedCollectionWrapper takes the
     * whole list, so the response grows with the number of payload types.
     */
    @GetMapping(
            value = "{sourceId}/rtpPayloads",
            produces = MediaType.APPLICATION_JSON_VALUE
    )
    @ResponseStatus(HttpStatus.OK)
    @Operation(
            summary = "List source payload types",
            description = "A GET request to list source payload types"
    )
    @ApiResponses(value = {
            @ApiResponse(responseCode = "200", description = "Ok"),
            @ApiResponse(responseCode = "401", description = "Unauthorized",
                    content = @Content(schema = @Schema(type = "object", implementation = AxisErrorResponse.class)))
    })
    public UnpagedCollectionWrapper<RtpPayloadTypeJson> getSourcePtypes(@Parameter(name = "ID of source") @PathVariable Integer sourceId) {
        List<RtpPayloadTypeJson> streams = sourceService.getSourcePTypes(sourceId);
        return new UnpagedCollectionWrapper<>(streams);
    }

    /**
     * Deletes one playlist item of a source with 204 on success; the DELETE on playlistBatchItems
     * removes several in one call.
     */
    @DeleteMapping(
            value = "{sourceId}/playlistItems/{itemId}"
    )
    @ResponseStatus(HttpStatus.NO_CONTENT)
    @Operation(
            summary = "Delete playlist item",
            description = "A DELETE request to delete existing playlist item"
    )
    @ApiResponses(value = {
            @ApiResponse(responseCode = "204", description = "No content"),
            @ApiResponse(responseCode = "401", description = "Unauthorized",
                    content = @Content(schema = @Schema(type = "object", implementation = AxisErrorResponse.class)))
    })
    public void deletePlaylistItem(@Parameter(name = "ID of source") @PathVariable Integer sourceId,
                                   @Parameter(name = "ID of playlist item") @PathVariable Integer itemId) {
        sourceService.deletePlaylistItem(sourceId, itemId);
    }

    /**
     * Reads one playlist item as PlaylistItemJson, while adding an item sends and returns
     * PlaylistItemBitJson, a different type, so the two shapes must not be assumed
     * interchangeable.
     */
    @GetMapping(
            value = "{sourceId}/playlistItems/{itemId}",
            produces = MediaType.APPLICATION_JSON_VALUE
    )
    @ResponseStatus(HttpStatus.OK)
    @Operation(
            summary = "Get playlist item",
            description = "A GET request to get load playlist item"
    )
    @ApiResponses(value = {
            @ApiResponse(responseCode = "200", description = "Ok"),
            @ApiResponse(responseCode = "401", description = "Unauthorized",
                    content = @Content(schema = @Schema(type = "object", implementation = AxisErrorResponse.class)))
    })
    public SingleWrapper<PlaylistItemJson> getPlaylistItem(@Parameter(name = "ID of source") @PathVariable Integer sourceId,
                                                           @Parameter(name = "ID of playlist item") @PathVariable Integer itemId) {
        PlaylistItemJson playlistItemJson = sourceService.getPlaylistItem(sourceId, itemId);
        return new SingleWrapper<>(playlistItemJson);
    }

    /**
     * Adds one playlist item to a source; the body and the returned object are both
     * PlaylistItemBitJson, and the returned one comes from the service.
     */
    @PostMapping(
            value = "{sourceId}/playlistItems",
            consumes = MediaType.APPLICATION_JSON_VALUE,
            produces = MediaType.APPLICATION_JSON_VALUE
    )
    @ResponseStatus(HttpStatus.OK)
    @Operation(
            summary = "Add playlist item",
            description = "A POST request to add playlist item"
    )
    @ApiResponses(value = {
            @ApiResponse(responseCode = "200", description = "Ok"),
            @ApiResponse(responseCode = "401", description = "Unauthorized",
                    content = @Content(schema = @Schema(type = "object", implementation = AxisErrorResponse.class)))
    })
    public ResponseEntity<SingleWrapper<PlaylistItemBitJson>> addPlaylistItem(@Parameter(name = "ID of source") @PathVariable Integer sourceId,
                                                                              @RequestBody PlaylistItemBitJson playlistItemBitJson) {
        PlaylistItemBitJson playlistItemShortJsonResp = sourceService.addPlaylistItem(sourceId, playlistItemBitJson);
        return new ResponseEntity<>(new SingleWrapper<>(playlistItemShortJsonResp), HttpStatus.CREATED);
    }

    /**
     * Adds several playlist items in one request using the PlaylistItemPackJson type shared by all
     * three batch endpoints.
     */
    @PostMapping(
            value = "{sourceId}/playlistBatchItems",
            consumes = MediaType.APPLICATION_JSON_VALUE,
            produces = MediaType.APPLICATION_JSON_VALUE
    )
    @ResponseStatus(HttpStatus.OK)
    @Operation(
            summary = "Add playlist items",
            description = "A POST request to add playlist items in bulk"
    )
    @ApiResponses(value = {
            @ApiResponse(responseCode = "200", description = "Ok"),
            @ApiResponse(responseCode = "401", description = "Unauthorized",
                    content = @Content(schema = @Schema(type = "object", implementation = AxisErrorResponse.class)))
    })
    public ResponseEntity<SingleWrapper<PlaylistItemPackJson>> addPlaylistItems(@Parameter(name = "ID of source") @PathVariable Integer sourceId,
                                                                                @RequestBody PlaylistItemPackJson playlistItemPackJson) {
        // The parameter is reassigned, so from here on it refers to the service's result, which
        // becomes the response content instead of the request.
        playlistItemPackJson = sourceService.addPlaylistItems(sourceId, playlistItemPackJson);
        return new ResponseEntity<>(new SingleWrapper<>(playlistItemPackJson), HttpStatus.CREATED);
    }

    /**
     * Bulk update of playlist items with a 204 reply; the pack is passed to the service method
     * orderPlaylistItems, not to an update method.
     */
    @PutMapping(
            value = "{sourceId}/playlistBatchItems",
            consumes = MediaType.APPLICATION_JSON_VALUE
    )
    @ResponseStatus(HttpStatus.NO_CONTENT)
    @Operation(
            summary = "Update playlist items",
            description = "A PUT request to update playlist items in bulk"
    )
    @ApiResponses(value = {
            @ApiResponse(responseCode = "204", description = "No content"),
            @ApiResponse(responseCode = "401", description = "Unauthorized",
                    content = @Content(schema = @Schema(type = "object", implementation = AxisErrorResponse.class)))
    })
    public void updatePlaylistItems(@Parameter(name = "ID of source") @PathVariable Integer sourceId,
                                    @RequestBody PlaylistItemPackJson playlistItemPackJson) {
        sourceService.orderPlaylistItems(sourceId, playlistItemPackJson);
    }

    @DeleteMapping(
            value = "{sourceId}/playlistBatchItems"
    )
    @ResponseStatus(HttpStatus.NO_CONTENT)
    @Operation(
            summary = "Delete playlist items",
            description = "A DELETE request to delete existing playlist items"
    )
    @ApiResponses(value = {
            @ApiResponse(responseCode = "204", description = "No content"),
            @ApiResponse(responseCode = "401", description = "Unauthorized",
                    content = @Content(schema = @Schema(type = "object", implementation = AxisErrorResponse.class)))
    })
    public void deletePlaylistItems(@Parameter(name = "ID of source") @PathVariable Integer sourceId,
                                    @RequestBody PlaylistItemPackJson playlistItemPackJson) {
        sourceService.deletePlaylistItems(sourceId, playlistItemPackJson);
    }

    /**
     * Links a media hardware item to a source with both ids from the path and no body read; 204 on
     * success. Whether repeating the same pair is refused or ignored is decided by the service.
     */
    @PutMapping(
            value = "{sourceId}/mediaHws/{mediaHwId}",
            consumes = MediaType.APPLICATION_JSON_VALUE
    )
    @ResponseStatus(HttpStatus.NO_CONTENT)
    @Operation(
            summary = "Add media hardware",
            description = "A PUT request to add media hardware to source"
    )
    @ApiResponses(value = {
            @ApiResponse(responseCode = "204", description = "No content"),
            @ApiResponse(responseCode = "401", description = "Unauthorized",
                    content = @Content(schema = @Schema(type = "object", implementation = AxisErrorResponse.class)))
    })
    public void addMediaHw(@Parameter(name = "ID of source") @PathVariable Integer sourceId,
                           @Parameter(name = "ID of Media hardware") @PathVariable Integer mediaHwId) {
        sourceService.addMediaHw(sourceId, mediaHwId);
    }

    /**
     * Counterpart of addMediaHw on the same path: removes the link between the media hardware item
     * and the source.
     */
    @DeleteMapping(
            value = "{sourceId}/mediaHws/{mediaHwId}",
            consumes = MediaType.APPLICATION_JSON_VALUE
    )
    @ResponseStatus(HttpStatus.NO_CONTENT)
    @Operation(
            summary = "Delete media hardware",
            description = "A DELETE request to remove media hardware from source"
    )
    @ApiResponses(value = {
            @ApiResponse(responseCode = "204", description = "No content"),
            @ApiResponse(responseCode = "401", description = "Unauthorized",
                    content = @Content(schema = @Schema(type = "object", implementation = AxisErrorResponse.class)))
    })
    public void removeMediaHw(@Parameter(name = "ID of source") @PathVariable Integer sourceId,
                              @Parameter(name = "ID of Media hardware") @PathVariable Integer mediaHwId) {
        sourceService.removeMediaHw(sourceId, mediaHwId);
    }

    /**
     * Lists sources with priority data for one category and a set of zone types. Both parameters
     * are required, so omitting either rejects the request before the service runs. zoneTypes
     * accepts repeated parameters or one comma-separated value; two valid constant names joined by
     * a comma become a two-element list. Because "priority" is a literal segment, GET
     * /sources/priority is routed here, not to getSource.
     */
    @GetMapping(value = "priority",
            produces = MediaType.APPLICATION_JSON_VALUE
    )
    @ResponseStatus(HttpStatus.OK)
    @Operation(
            summary = "List source with priority",
            description = "A GET request to list source with given priority group"
    )
    @ApiResponses(value = {
            @ApiResponse(responseCode = "200", description = "Ok"),
            @ApiResponse(responseCode = "401", description = "Unauthorized",
                    content = @Content(schema = @Schema(type = "object", implementation = AxisErrorResponse.class)))
    })
    public PagedListWrapper<ZoneSourceGlobJson> getSourcesWithPriority(@RequestParam NetspkEAamSourceCategory category,
                                                                       @RequestParam List<NetspkEAamZoneType> zoneTypes
    ) {
        // The service returns a plain List, not a Page, and it is still wrapped in
        // PagedListWrapper, so the response uses the paged envelope without any Pageable input.
        List<ZoneSourceGlobJson> sourcesWithPriority = sourceService.getSourcesWithPriority(category, zoneTypes);
        return new PagedListWrapper<>(sourcesWithPriority);
    }

    /**
     * Changes the priority of one source. srcId is a primitive int, so it must be present and
     * numeric. priorityGroup and precedingId are both optional and reach the service as null when
     * absent; how the two combine is decided by the service.
     */
    @PostMapping(
            value = "priority/{srcId}"
    )
    @ResponseStatus(HttpStatus.NO_CONTENT)
    @Operation(
            summary = "Change source priority",
            description = "A POST request to change priority of source"
    )
    @ApiResponses(value = {
            @ApiResponse(responseCode = "204", description = "No content"),
            @ApiResponse(responseCode = "401", description = "Unauthorized",
                    content = @Content(schema = @Schema(type = "object", implementation = AxisErrorResponse.class)))
    })
    public void changePriority(@Parameter(name = "ID of source") @PathVariable int srcId,
                               @RequestParam(required = false) SourcePriorityGroup priorityGroup,
                               @RequestParam(required = false) Integer precedingId
    ) {
        sourceService.changeSourcePriority(srcId, priorityGroup, precedingId);
    }

    /**
     * Assigns a source to a zone described in the body. The handler returns nothing, so the client
     * gets 201 Created with an empty body and no Location header.
     */
    @PostMapping(
            value = "{sourceId}/assignToZone",
            consumes = MediaType.APPLICATION_JSON_VALUE
    )
    @ResponseStatus(HttpStatus.CREATED)
    @Operation(
            summary = "Assign source to zone",
            description = "A POST request to assign source to zone"
    )
    @ApiResponses(value = {
            @ApiResponse(responseCode = "201", description = "Created"),
            @ApiResponse(responseCode = "401", description = "Unauthorized",
                    content = @Content(schema = @Schema(type = "object", implementation = AxisErrorResponse.class)))
    })
    public void assignToZone(@Parameter(name = "ID of source") @PathVariable int sourceId,
                             @RequestBody SourceZoneJson sourceZone) {
        sourceService.assignToZone(sourceId, sourceZone);
    }

    /**
     * Returns the zone assignment as a bare SourceZoneJson, the same type assignToZone accepts,
     * without the SingleWrapper envelope used elsewhere, so clients read its fields at the top
     * level.
     */
    @GetMapping(
            value = "{sourceId}/sourceZone",
            produces = MediaType.APPLICATION_JSON_VALUE
    )
    @ResponseStatus(HttpStatus.OK)
    @Operation(
            summary = "List source zones",
            description = "A GET request to list zone where given source is assigned"
    )
    @ApiResponses(value = {
            @ApiResponse(responseCode = "200", description = "Ok"),
            @ApiResponse(responseCode = "401", description = "Unauthorized",
                    content = @Content(schema = @Schema(type = "object", implementation = AxisErrorResponse.class)))
    })
    public SourceZoneJson getSourceZones(@Parameter(name = "ID of source") @PathVariable int sourceId) {
        return sourceService.getSourceZones(sourceId);
    }

    /**
     * Partial update with JSON Merge Patch; the mapping only matches requests whose Content-Type
     * is application/merge-patch+json. In a merge patch, members present replace stored values,
     * members set to null are removed and absent members stay unchanged, so a patch with one
     * member changes only that member.
     */
    @PatchMapping(
            value = "{sourceId}",
            consumes = "application/merge-patch+json"
    )
    @ResponseStatus(HttpStatus.NO_CONTENT)
    @Operation(
            summary = "Merge source",
            description = "A PATCH request for updating an existing source"
    )
    @ApiResponses(value = {
            @ApiResponse(responseCode = "204", description = "No content"),
            @ApiResponse(responseCode = "401", description = "Unauthorized",
                    content = @Content(schema = @Schema(type = "object", implementation = AxisErrorResponse.class)))
    })
    public void mergeSource(@Parameter(name = "ID of source") @PathVariable int sourceId, @RequestBody JsonMergePatch jsonMergePatch) {
        // The patch object is passed on as received; applying it to the stored source happens in
        // the service.
        sourceService.mergeSource(sourceId, jsonMergePatch);
    }
}
