/*
 * Exposes zones and their sources as REST resources, with each handler binding path, query and
 * body values and passing the work to a single ZoneService. Bodies marked @Valid are
 * bean-validated, and path ids marked @ZoneExists or @ZoneSourceExists are constraint-checked
 * through the method validation that the class-level @Validated turns on. The create handlers call
 * the service twice, first to insert and then to read the new record back, so the 201 response
 * shows what the service reports as stored. Lists are returned in PagedListWrapper and single
 * items in SingleWrapper, and updates and deletes answer 204 with no body.
 */
package com.dortedex.aam.admin.apiweb.v1.controller.zone;

import com.dortedex.aam.admin.api.json.DeviceJson;
import com.dortedex.aam.admin.api.json.ZoneCreateData;
import com.dortedex.aam.admin.api.json.ZoneJson;
import com.dortedex.aam.admin.api.json.ZoneSourceJson;
import com.dortedex.aam.admin.service.ZoneService;
import com.dortedex.aam.admin.validation.annotation.ZoneExists;
import com.dortedex.aam.admin.validation.annotation.ZoneSourceExists;

import cz.nn.common.spring.web.page.PagedListWrapper;
import cz.nn.common.spring.web.page.SingleWrapper;
import cz.nn.netspeaker.common.gen.enums.NetspkEAamZoneType;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.responses.ApiResponses;
import io.swagger.v3.oas.annotations.tags.Tag;

import java.time.LocalDateTime;
import java.util.List;
import java.util.Map;

import javax.json.JsonMergePatch;
import javax.json.JsonPatch;
import javax.validation.Valid;

import org.springdoc.api.annotations.ParameterObject;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.web.PageableDefault;
import org.springframework.format.annotation.DateTimeFormat;
import org.springframework.http.HttpStatus;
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

import static org.springframework.http.MediaType.APPLICATION_JSON_VALUE;

/**
 * Controller for zone resource.
 */
@Validated
@RestController
@RequestMapping("/webapi/v1/zones")
@Tag(name = "Zone", description = "`zone` resource is used to create, modify and list of zones.\n\n"
    + "NOTE: Zone API is preliminary and subject to possible change.\n\n"
    + "There are two types of zones:\n\n"
    + "* physical\n"
    + "* content\n\n"
    + "*Physical zones* describes physical location of the hardware - i.e. devices' sinks\n"
    + "(e.g. \"Building 1\", \"Floor 1 West\", \"Office 324\"), but does not specify a content\n"
    + "being played.\n"
    + "Physical zones may form\n"
    + "a tree hierarchy (e.g. a building contains floors and floors contain rooms).\n\n"
    + "*Content zones* describes a content which should be played. A content zone\n"
    + "may have assigned prioritized *sources* of the content.\n"
    + "It also includes a scheduler.\n"
    + "Content zones\n"
    + "structure is flat - they have no parents nor children.\n\n"
    + "Physical zones and devices/sinks may assigned to a content zone,\n"
    + "which describes both\n"
    + "*what* should be played *where*. We can assign several content zones to\n"
    + "a single physical zone. Content to physical zones relation is M:N.\n\n"
    + "Zones have `enabled` and `muted` string attributes. They can have values: `TRUE`, `FALSE` and `DEFAULT`.\n"
    + "The `DEFAULT` value means that the real value of the attribute is obtained from an ancestor.\n"
    + "It also means that top-level physical zones should use only `TRUE` or `FALSE` values.\n")
public class ZoneController {

    // This is the only collaborator. Every handler forwards to it, so the controller keeps no
    // state of its own between requests.
    private final ZoneService zoneService;

    // Spring injects the ZoneService bean through this constructor, and the final field keeps it
    // fixed for the controller's lifetime.
    public ZoneController(ZoneService zoneService) {
        this.zoneService = zoneService;
    }

    @Operation(summary = "Retrieve a List of Physical/Content Zones",
        description = "A GET request lists of physical or content zones. "
            + "Zones are sorted by ascending name by default. "
            + "Using sort query parameter you ask for the list sorted by name or ID, ascending or descending "
            + "(e.g. sort=id,desc). ")
    @ApiResponses({@ApiResponse(responseCode = "200", description = "OK")})
    @GetMapping(produces = APPLICATION_JSON_VALUE)
    public PagedListWrapper<ZoneJson> listZones(@ParameterObject @PageableDefault(sort = "name") Pageable pageable,
        @RequestParam(value = "withControlled", required = false, defaultValue = "true") boolean withControlled,
        @RequestParam("type") List<NetspkEAamZoneType> types,
        @RequestParam(value = "query", required = false) String query) {
        // The types come from one or more repeated type parameters, e.g. type=PHYSICAL. The type
        // parameter is required, withControlled defaults to true, and query is null when absent.
        // Without paging parameters, @PageableDefault gives page 0 and size 10, sorted by name
        // ascending.
        Page<ZoneJson> zones = zoneService.listZones(types, withControlled, pageable, query);
        return new PagedListWrapper<>(zones);
    }

    @Operation(summary = "Create a Physical/Content Zone",
        description = "A POST request to create a physical/content zone\n"
            + "When number of parent levels of physical zones would exceed 10 the error with status 422 and reason "
            + "MAX_ZONES_LEVELS_REACHED is returned. Example:\n"
            + "\n"
            + "\n"
            + "{\"error\":{\"message\":\"Maximum levels number 10 would exceed\",\"code\":422,"
            + "\"errors\":[{\"reason\":\"MAX_ZONES_LEVELS_REACHED\",\"location\":\"parentZoneId\","
            + "\"locationType\":\"DATA_FIELD\"}]}}\n"
            + "\n"
    )
    @ApiResponses({@ApiResponse(responseCode = "201", description = "Created")})
    @PostMapping(consumes = APPLICATION_JSON_VALUE, produces = APPLICATION_JSON_VALUE)
    @ResponseStatus(HttpStatus.CREATED)
    public SingleWrapper<ZoneJson> createZone(@RequestBody @Valid ZoneCreateData zone,
                                              @RequestParam("type") NetspkEAamZoneType type) {
        // The type from the query string overwrites any type carried in the body, so the stored
        // zone always has the type named in the URL.
        zone.setType(type);
        // The service returns only the new id. Reading the zone back means the 201 response
        // carries the zone as the service now reports it, not an echo of the request body.
        int createdZoneId = zoneService.createZone(zone);
        ZoneJson createdZone = zoneService.getZone(createdZoneId);

        return new SingleWrapper<>(createdZone);
    }

    @Operation(summary = "Retrieve a Zone",
        description = "A GET request to get a zone. It returns either a physical or content one.")
    @ApiResponses({@ApiResponse(responseCode = "200", description = "OK")})
    @GetMapping(value = "{zoneId}", produces = APPLICATION_JSON_VALUE)
    public SingleWrapper<ZoneJson> getZone(@PathVariable int zoneId) {

        // Unlike the update and delete handlers, zoneId here carries no @ZoneExists, so an unknown
        // id is handled by ZoneService.getZone.
        ZoneJson zone = zoneService.getZone(zoneId);

        return new SingleWrapper<>(zone);
    }

    // Spring prefers the literal path rootZone over the {zoneId} pattern, so a GET on
    // .../zones/rootZone reaches this handler rather than getZone, whose int zoneId could not
    // parse it anyway.
    @Operation(summary = "Retrieve a Root Zone",
            description = "A GET request to get a special root zone. "
                    + "Root zone is parent to all other physical zones. "
                    + "Only name, Id and type is retrieved for this zone.")
    @ApiResponses({@ApiResponse(responseCode = "200", description = "OK")})
    @GetMapping(value = "rootZone", produces = APPLICATION_JSON_VALUE)
    public SingleWrapper<ZoneJson> getRootZone() {

        ZoneJson zone = zoneService.getRootZone();

        return new SingleWrapper<>(zone);
    }

    @Operation(summary = "Retrieve a list of devices assigned to the zone",
        description = "A GET request to retrieve a list of devices with at least one sink assigned to the zone.")
    @ApiResponses({@ApiResponse(responseCode = "200", description = "OK")})
    @GetMapping(value = "{zoneId}/devices", produces = APPLICATION_JSON_VALUE)
    public PagedListWrapper<DeviceJson> listZoneDevices(@ParameterObject @PageableDefault(sort = "name") Pageable pageable,
        @PathVariable int zoneId,
        @RequestParam(value = "withControlled", required = false, defaultValue = "true") boolean withControlled) {
        // This returns devices with a sink assigned directly to this zone. withControlled defaults
        // to true and is passed through unchanged, and paging defaults to size 10 sorted by name.
        return new PagedListWrapper<>(zoneService.listZoneDevices(pageable, zoneId, withControlled));
    }

    @Operation(summary = "Retrieve a list of devices assigned to zone recursively",
            description = "A GET request to retrieve a list of devices with at least one sink "
                    + "assigned to a child zone or its successor.")
    @ApiResponses({@ApiResponse(responseCode = "200", description = "OK")})
    @GetMapping(value = "{zoneId}/devicesRec", produces = APPLICATION_JSON_VALUE)
    public PagedListWrapper<DeviceJson> listZoneDevicesRec(@ParameterObject @PageableDefault(sort = "name") Pageable pageable,
            @PathVariable int zoneId) {
        // This is the recursive counterpart of listZoneDevices and takes no withControlled flag.
        // The service is asked for devices whose sinks sit in child zones and their successors.
        return new PagedListWrapper<>(zoneService.listZoneDevicesRec(pageable, zoneId));
    }

    @Operation(summary = "Update a Physical/Content Zone",
        description = "A PUT request for updating an existing physical/content zone.\n"
            + "When number of parent and child levels of physical zones would exceed 10 the error with status 422 and "
            + "reason MAX_ZONES_LEVELS_REACHED is returned. Example:\n"
            + "\n"
            + "\n"
            + "{\"error\":{\"message\":\"Maximum levels number 10 would exceed\",\"code\":422,"
            + "\"errors\":[{\"reason\":\"MAX_ZONES_LEVELS_REACHED\",\"location\":\"parentZoneId\","
            + "\"locationType\":\"DATA_FIELD\"}]}}\n"
            + "\n"
    )
    @ApiResponses({@ApiResponse(responseCode = "204", description = "No Content")})
    @PutMapping(value = "{zoneId}", consumes = APPLICATION_JSON_VALUE, params = "type")
    @ResponseStatus(HttpStatus.NO_CONTENT)
    public void updateZone(@PathVariable @ZoneExists int zoneId,
                           @RequestParam("type") NetspkEAamZoneType type,
                           @RequestBody @Valid ZoneJson zoneJson) {
        // The mapping uses params = "type", so a PUT without a type query parameter does not match
        // this handler. The whole ZoneJson body is validated, and zoneId must pass @ZoneExists
        // before the service applies the update.
        zoneService.updateZone(zoneId, type, zoneJson);
    }

    @Operation(summary = "Merge Patch or Patch a Physical/Content Zone",
            description = "A PATCH request for updating an existing physical/content zone using:\n\n"
                    + "Merge patch (https://tools.ietf.org/html/rfc7386[RFC7386])\n\n"
                    + "JSON patch (https://tools.ietf.org/html/rfc6902[RFC6902])\n\n"
                    + "Merge patch example:\n\n"
                    + "\n"
                    + "$ curl 'https://localhost:8080/webapi/v1/zones/23?type=PHYSICAL' -i -X PATCH \\\n"
                    + "    -H 'Content-Type: application/merge-patch+json' \\\n"
                    + "    -d '{\n"
                    + "  \"muted\" : \"TRUE\",\n"
                    + "  \"parentZoneId\" : null\n"
                    + "}'\n"
                    + "\n"
                    + "\n")
    @ApiResponses({@ApiResponse(responseCode = "204", description = "No Content")})
    @PatchMapping(value = "{zoneId}", consumes = "application/merge-patch+json", params = "type")
    @ResponseStatus(HttpStatus.NO_CONTENT)
    public void mergeZone(@PathVariable @ZoneExists int zoneId,
                          @RequestParam("type") NetspkEAamZoneType type,
                          @RequestBody JsonMergePatch jsonMergePatch) {
        // Two PATCH handlers share this path and the type condition. Spring chooses this one only
        // for Content-Type application/merge-patch+json, and patchZone for
        // application/json-patch+json. The JsonMergePatch has no @Valid, so any checking of the
        // patched result is left to ZoneService.
        zoneService.mergeZone(zoneId, type, jsonMergePatch);
    }

    // This handler is selected only for application/json-patch+json bodies that come with a type
    // parameter. ZoneService.patchZone applies the JsonPatch operations to the existing zone.
    @PatchMapping(value = "{zoneId}", consumes = "application/json-patch+json", params = "type")
    @Operation(summary = "Patch a Physical/Content Zone",
            description = "A PATCH request for updating an existing physical/content zone using:\n")
    @ResponseStatus(HttpStatus.NO_CONTENT)
    public void patchZone(@PathVariable @ZoneExists int zoneId,
                          @RequestParam("type") NetspkEAamZoneType type,
                          @RequestBody JsonPatch jsonPatch) {
        zoneService.patchZone(zoneId, type, jsonPatch);
    }

    @Operation(summary = "Delete a Zone",
        description = "A DELETE request for deleting an existing zone.\n"
            + "\n"
            + "WARNING: Deleting a physical zone is recursive - it also deletes\n"
            + "all the successors of the zone. Sinks assigned to deleted zones\n"
            + "will be released.\n"
            + "\n"
            + "Deleting a content zone deletes only the zone itself.\n"
            + "Relations between the content zone and physical zones\n"
            + "and between the content zone and sources\n"
            + "are released.\n")
    @ApiResponses({@ApiResponse(responseCode = "204", description = "No Content")})
    @DeleteMapping(value = "{zoneId}")
    @ResponseStatus(HttpStatus.NO_CONTENT)
    public void deleteZone(@PathVariable @ZoneExists int zoneId) {
        // No type parameter is taken here, so choosing between a recursive physical delete and a
        // single content-zone delete happens inside ZoneService.deleteZone.
        zoneService.deleteZone(zoneId);
    }

    @Operation(summary = "Get a Maximal Relative Depth of Zone Children",
            description = "A GET request to retrieve a maximal relative depth of children of a zone.")
    @ApiResponses({@ApiResponse(responseCode = "200", description = "OK")})
    @GetMapping(value = "{zoneId}/maxChildDepth", produces = APPLICATION_JSON_VALUE)
    public SingleWrapper<Map<String, Integer>> findMaxChildZoneDepth(@PathVariable @ZoneExists int zoneId,
                                                                     @RequestParam("type") NetspkEAamZoneType type) {
        // Unlike getZone and deleteZone, this lookup needs the type query parameter, which is
        // passed to the service together with zoneId.
        int maxDepth = zoneService.findMaxChildZoneDepth(zoneId, type);
        // Map.of builds an immutable one-entry map, so a service result of 3 becomes the single
        // key maxDepth mapped to 3 before wrapping.
        return new SingleWrapper<>(Map.of("maxDepth", maxDepth));
    }

    @Operation(summary = "Retrieve a List of Zone Sources",
        description = "A GET request lists of sources assignments to a particular content zone.\n"
            + "\n"
            + "Source selections are always ordered by decreasing priority.\n"

    )
    @ApiResponses({@ApiResponse(responseCode = "200", description = "OK")})
    @GetMapping(value = "{zoneId}/sources", produces = APPLICATION_JSON_VALUE)
    public PagedListWrapper<ZoneSourceJson> listZoneSources(
        @PathVariable @ZoneExists int zoneId,
        @ParameterObject @PageableDefault(sort = "name") Pageable pageable,
        @RequestParam(value = "query", required = false) String query,
        @DateTimeFormat(iso = DateTimeFormat.ISO.DATE_TIME) @RequestParam(value = "date", required = false)
        LocalDateTime date) {

        // query and date are optional and reach the service as null when absent. date binds to
        // LocalDateTime, so it is parsed as an ISO date-time without an offset. The default paging
        // is size 10, sorted by name.
        Page<ZoneSourceJson> zoneSources = zoneService.listZoneSources(zoneId, pageable, query, date);

        return new PagedListWrapper<>(zoneSources);
    }

    @Operation(summary = "Create a Zone Source",
        description = "A POST request to create a new zone source of a particular "
            + "content zone. I.e. to assign a source to a particular "
            + "content zone.")
    @ApiResponses({@ApiResponse(responseCode = "201", description = "Created")})
    @PostMapping(value = "{zoneId}/sources", consumes = APPLICATION_JSON_VALUE, produces = APPLICATION_JSON_VALUE)
    @ResponseStatus(HttpStatus.CREATED)
    public SingleWrapper<ZoneSourceJson> createZoneSource(@PathVariable @ZoneExists int zoneId,
                                                          @RequestBody @Valid ZoneSourceJson zoneSourceJson) {
        // This follows the same create-then-read pattern as createZone: the returned id is looked
        // up again under the same zoneId to build the 201 response.
        int zoneSourceId = zoneService.createZoneSource(zoneId, zoneSourceJson);
        ZoneSourceJson sourceSelect = zoneService.getZoneSource(zoneId, zoneSourceId);

        return new SingleWrapper<>(sourceSelect);
    }

    @Operation(summary = "Retrieve a Zone Source",
        description = "A GET request to get a particular zone source assigned to a particular content zone")
    @ApiResponses({@ApiResponse(responseCode = "200", description = "OK")})
    @GetMapping(value = "{zoneId}/sources/{zoneSrcId}", produces = APPLICATION_JSON_VALUE)
    public SingleWrapper<ZoneSourceJson> getZoneSource(@PathVariable @ZoneExists int zoneId,
                                                       @PathVariable @ZoneSourceExists int zoneSrcId) {

        // Both the zone id and the zone source id carry existence constraints, which are checked
        // before the service looks up the pair.
        ZoneSourceJson zoneSource = zoneService.getZoneSource(zoneId, zoneSrcId);

        return new SingleWrapper<>(zoneSource);
    }

    @Operation(summary = "Delete a Zone Source",
            description = "A DELETE request for deleting an existing zone source of a particular content zone.\n\n"
            + "I.e. to unassign the source from the content zone.\n\n"
            + "Deletes also all schedulers and events associated with this zonesource.\n")
    @ApiResponses({@ApiResponse(responseCode = "204", description = "No Content")})
    @DeleteMapping(value = "{zoneId}/sources/{zoneSrcId}")
    @ResponseStatus(HttpStatus.NO_CONTENT)
    public void deleteZoneSource(@PathVariable @ZoneExists int zoneId,
                                 @PathVariable @ZoneSourceExists int zoneSrcId) {
        // Removing the schedulers and events tied to this zone source, as the operation text
        // describes, is done inside ZoneService.deleteZoneSource; this handler only passes both
        // ids.
        zoneService.deleteZoneSource(zoneId, zoneSrcId);
    }

    @Operation(summary = "Update a Zone Source",
            description = "A PUT request for updating an existing zone source of a particular content zone.")
    @ApiResponses({@ApiResponse(responseCode = "204", description = "No Content")})
    @PutMapping(value = "{zoneId}/sources/{zoneSrcId}")
    @ResponseStatus(HttpStatus.NO_CONTENT)
    public void updateZoneSource(@PathVariable @ZoneExists int zoneId,
                                 @PathVariable @ZoneSourceExists int zoneSrcId,
                                 @RequestBody @Valid ZoneSourceJson zoneSourceJson) {
        // The validated ZoneSourceJson body is handed to the service together with both ids, and
        // the response is 204 with no body.
        zoneService.updateZoneSource(zoneId, zoneSrcId, zoneSourceJson);
    }

    @Operation(summary = "Merge patch a Zone Source",
            description = "A PATCH request for updating an existing zone source of a particular content zone using "
                    + "Merge patch.")
    @ApiResponses({@ApiResponse(responseCode = "204", description = "No Content")})
    @PatchMapping(value = "{zoneId}/sources/{zoneSrcId}", consumes = "application/merge-patch+json")
    @ResponseStatus(HttpStatus.NO_CONTENT)
    public void mergeZoneSource(@PathVariable @ZoneExists int zoneId,
                                @PathVariable int zoneSrcId,
                                @RequestBody JsonMergePatch jsonMergePatch) {
        // This handler is chosen for application/merge-patch+json bodies. The JsonMergePatch is
        // passed unvalidated to the service, which merges it into the existing zone source.
        zoneService.mergeZoneSource(zoneId, zoneSrcId, jsonMergePatch);
    }

}
