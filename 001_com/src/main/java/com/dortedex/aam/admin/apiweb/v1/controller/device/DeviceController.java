/*
 * Web endpoints for listing, reading and patching devices, with all data work done by
 * DeviceService. The list endpoint passes paging and optional filters to the service and turns the
 * resulting Page into a HATEOAS PagedModel with the injected assembler. ResponseHandler then
 * builds the response with the pagination headers. Single-device reads and patches are keyed by a
 * MAC address checked by @MACAddress. Batch and single patches both take merge-patch JSON plus an
 * optional list of sink IDs.
 */
package com.dortedex.aam.admin.apiweb.v1.controller.device;

import com.dortedex.aam.admin.api.json.AamDevBucketJson;
import com.dortedex.aam.admin.api.json.AamDevJson;
import com.dortedex.aam.admin.publicapi.ResponseHandler;
import com.dortedex.aam.admin.publicapi.device.DeviceJson;
import com.dortedex.aam.admin.service.DeviceService;
import com.dortedex.aam.admin.validation.annotation.MACAddress;

import cz.nn.common.spring.web.error.AxisErrorResponse;
import cz.nn.common.spring.web.page.SingleWrapper;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.headers.Header;
import io.swagger.v3.oas.annotations.media.ArraySchema;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.responses.ApiResponses;
import io.swagger.v3.oas.annotations.tags.Tag;

import java.util.List;

import javax.validation.Valid;

import org.springdoc.api.annotations.ParameterObject;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.web.PageableDefault;
import org.springframework.data.web.PagedResourcesAssembler;
import org.springframework.hateoas.PagedModel;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.validation.annotation.Validated;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PatchMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.bind.annotation.RestController;

@Tag(
        name = "Devices",
        description = "Devices resource is used to update and list web devices."
)
@RestController
@RequestMapping("/webapi/v1/devices")
@Validated
public class DeviceController {

    private final DeviceService deviceService;
    /**
     * Converts a Spring Data Page into a PagedModel whose page links are built from the current
     * request. Those links feed the Link header.
     */
    private final PagedResourcesAssembler pagedResourcesAssembler;

    public DeviceController(
            DeviceService deviceService,
            PagedResourcesAssembler pagedResourcesAssembler
    ) {
        this.deviceService = deviceService;
        this.pagedResourcesAssembler = pagedResourcesAssembler;
    }

    /**
     * With no sort in the request, results are sorted by name. The PageableDefault page size of 10
     * applies when no size is given. withoutZones is a primitive boolean, so an absent parameter
     * arrives as false rather than null. query, status and missingItem arrive as null when
     * omitted.
     */
    @GetMapping(produces = "application/json")
    @Operation(summary = "Get list of devices", description = "A GET request to get list of devices. Sorting possible by fields: ipaddr, name, stringid, type")
    @ResponseStatus(HttpStatus.OK)
    @ApiResponses(value = {
            @ApiResponse(responseCode = "200", description = "OK", content = @Content(array = @ArraySchema(schema = @Schema(type = "object", implementation = DeviceJson.class))),
                    headers = {
                            @Header(name = "Pagination-Count", description = "Total number of items"),
                            @Header(name = "Pagination-Page", description = "Current page"),
                            @Header(name = "Pagination-Limit", description = "Number of items per page"),
                            @Header(name = "Link", description = "Links of first, previous, current, next and last page. E.g.: <br/> <http://localhost/webapi/v1/devices?page=0&size=1&sort=name,asc>;rel=\"first\", <br/><http://localhost/webapi/v1/devices?page=1&size=1&sort=name,asc>;rel=\"prev\", <br/><http://localhost/webapi/v1/devices?page=2&size=1&sort=name,asc>;rel=\"self\", <br/><http://localhost/webapi/v1/devices?page=3&size=1&sort=name,asc>;rel=\"next\", <br/><http://localhost/webapi/v1/devices?page=6&size=1&sort=name,asc>;rel=\"last\"")
                    }
            ),
            @ApiResponse(responseCode = "401", description = "Unauthorized", content = @Content(schema = @Schema(type = "object", implementation = AxisErrorResponse.class)))
    })
    public ResponseEntity<Page<com.dortedex.aam.admin.api.json.DeviceJson>> getDevices(
            @ParameterObject @PageableDefault(sort = "name") Pageable pageable,
            @RequestParam(value = "query", required = false) String query,
            @RequestParam(value = "status", required = false) SpkStatusFilter status,
            @RequestParam(value = "withoutZones", required = false) boolean withoutZones,
            @RequestParam(value = "missingItem", required = false) MissingItem missingItem) {

        // The fully qualified api.json.DeviceJson is needed because the simple name DeviceJson is
        // imported from publicapi.device, which is used only in the Swagger schema. The service
        // applies the query, status, withoutZones and missingItem filters together with paging and
        // sorting.
        Page<com.dortedex.aam.admin.api.json.DeviceJson> devices = deviceService.getDevices(pageable, query, status, withoutZones, missingItem);
        // The model carries the page metadata and the first, prev, self, next and last links
        // described in the API documentation above.
        PagedModel<com.dortedex.aam.admin.api.json.DeviceJson> devicePagedModel = pagedResourcesAssembler.toModel(devices);
        // ResponseHandler receives the status, the requested pageable, the page and its model. Per
        // the API description, it emits Pagination-Count, Pagination-Page, Pagination-Limit and
        // Link headers alongside the page body.
        return new ResponseHandler().addPaginationHeaders(HttpStatus.OK, pageable, devices, devicePagedModel);
    }

    @GetMapping(produces = "application/json", value = "{mac}")
    @Operation(summary = "Get device", description = "A GET request to get a device")
    @ResponseStatus(HttpStatus.OK)
    @ApiResponses(value = {
            @ApiResponse(responseCode = "200", description = "OK"),
            @ApiResponse(responseCode = "401", description = "Unauthorized", content = @Content(schema = @Schema(type = "object", implementation = AxisErrorResponse.class)))
    })
    public SingleWrapper<com.dortedex.aam.admin.api.json.DeviceJson> getDevice(
            @Parameter(description = "MAC of device") @PathVariable @MACAddress String mac) {

        com.dortedex.aam.admin.api.json.DeviceJson device = deviceService.getDevice(mac);
        // Wraps the single result in SingleWrapper, the same envelope the other single-item
        // endpoints use.
        return new SingleWrapper<>(device);
    }

    @PatchMapping(consumes = "application/merge-patch+json")
    @ResponseStatus(HttpStatus.NO_CONTENT)
    @Operation(summary = "Patch more devices", description = "A PATCH request for batch updating of devices. User can change some parameteres, for example volume.")
    @ApiResponses(value = {
            @ApiResponse(responseCode = "204", description = "No Content"),
            @ApiResponse(responseCode = "401", description = "Unauthorized", content = @Content(schema = @Schema(type = "object", implementation = AxisErrorResponse.class)))
    })
    public void updateDevices(@RequestBody @Valid AamDevBucketJson aamDevBucketJson, @RequestParam(value = "sinkIds", required = false) List<Integer> sinkIds) {
        deviceService.updateDevices(aamDevBucketJson, sinkIds);
    }

    /**
     * Single-device patch at /{mac}. The body is validated during argument binding, and the MAC is
     * checked by method validation when the method is invoked. sinkIds is handled as in the batch
     * patch.
     */
    @PatchMapping(value = "{mac}", consumes = "application/merge-patch+json")
    @ResponseStatus(HttpStatus.NO_CONTENT)
    @Operation(summary = "Patch one device", description = "A PATCH request for updating of device. User can change some parameteres, for example volume.")
    @ApiResponses(value = {
            @ApiResponse(responseCode = "204", description = "No Content"),
            @ApiResponse(responseCode = "401", description = "Unauthorized", content = @Content(schema = @Schema(type = "object", implementation = AxisErrorResponse.class)))
    })
    public void updateDevice(@Parameter(description = "MAC of device") @PathVariable @MACAddress String mac, @RequestBody @Valid AamDevJson aamDevJson, @RequestParam(value = "sinkIds", required = false) List<Integer> sinkIds) {
        deviceService.updateDevice(mac, aamDevJson, sinkIds);
    }
}
