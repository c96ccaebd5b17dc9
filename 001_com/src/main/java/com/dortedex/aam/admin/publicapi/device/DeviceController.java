/*
 * Exposes the public device REST resource under /api/v1/devices: a paged, filterable list, a
 * single device by MAC address, and merge-patch updates of many devices or one. Each handler
 * delegates to DeviceService. Reads pass the service result through JsonTransformer into public
 * DeviceJson objects, while updates return 204 with no body. Class-level @Validated makes Spring
 * check the @MACAddress constraint on path variables, and @Valid checks request bodies before the
 * service is called. The list handler also builds a HATEOAS paged model and hands it to
 * ResponseHandler to produce the response.
 */
package com.dortedex.aam.admin.publicapi.device;

import com.dortedex.aam.admin.api.json.AamDevBucketJson;
import com.dortedex.aam.admin.api.json.AamDevJson;
import com.dortedex.aam.admin.publicapi.JsonTransformer;
import com.dortedex.aam.admin.publicapi.ResponseHandler;
import com.dortedex.aam.admin.service.DeviceService;
import com.dortedex.aam.admin.validation.annotation.MACAddress;

import cz.nn.common.spring.web.page.SingleWrapper;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.headers.Header;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.responses.ApiResponses;
import io.swagger.v3.oas.annotations.security.SecurityRequirement;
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
import org.springframework.util.MultiValueMap;
import org.springframework.validation.annotation.Validated;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PatchMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.bind.annotation.RestController;

/**
 * Handles devices resource.
 */
@SecurityRequirement(name = "access_token")
@Tag(name = "Devices", description = "devices resource is used to update and list web devices")
@Validated
@RestController("publicDeviceController")
@RequestMapping("/api/v1/devices")
public class DeviceController {

    /**
     * Holds the device logic; besides these two injected collaborators the controller keeps no
     * state of its own.
     */
    private final DeviceService deviceService;
    /**
     * Turns a Page into a PagedModel carrying first/prev/self/next/last links for the list
     * response.
     */
    private final PagedResourcesAssembler pagedResourcesAssembler;

    /* Constructors */
    public DeviceController(DeviceService deviceService,
                            PagedResourcesAssembler pagedResourcesAssembler) {
        this.deviceService = deviceService;
        this.pagedResourcesAssembler = pagedResourcesAssembler;
    }

    /* Public methods */

    @Operation(summary = "A GET request to get list of devices.")
    @ApiResponses({
            // These annotations only document the Pagination-* and Link headers. This method does
            // not set them itself but passes everything needed to ResponseHandler.
            @ApiResponse(headers = {
                @Header(name = "Pagination-Count", description = "Total number of items"),
                @Header(name = "Pagination-Page", description = "Current page"),
                @Header(name = "Pagination-Limit", description = "Number of items per page"),
                @Header(name = "Link", description = "Links of first, previous, current, next and last page. E.g.: " +
                        "<br/>" +
                        " <http://localhost/api/v1/devices?page=0&size=1&sort=name,asc>;rel=\"first\", " +
                        "<br/>" +
                        "<http://localhost/api/v1/devices?page=1&size=1&sort=name,asc>;rel=\"prev\", " +
                        "<br/>" +
                        "<http://localhost/api/v1/devices?page=2&size=1&sort=name,asc>;rel=\"self\", " +
                        "<br/>" +
                        "<http://localhost/api/v1/devices?page=3&size=1&sort=name,asc>;rel=\"next\", " +
                        "<br/>" +
                        "<http://localhost/api/v1/devices?page=6&size=1&sort=name,asc>;rel=\"last\"")
            }),
            @ApiResponse(responseCode = "200", description = "Found the device")
    })
    @GetMapping(produces = "application/json")
    public ResponseEntity<Page<DeviceJson>> getDevices(
            @Parameter(
                    description = "Custom filter (optional) " +
                "<br/>Filtering by single attributes are done by ?filter[resource.prop] " +
                "<br/>Available filter attributes: [devices.mac], [devices.name], [devices.productName], [devices.ipAddress], [devices.type], [devices.status], [devices.fwVersion] " +
                "<br/>Available operators: =, =lt:, =gt:, =in:, =like: " +
                "<br/>Example: " +
                "<br/>GET /api/v1/devices?filter[devices.name]=P3225 " +
                "<br/><br/>Filter only device without zone. Example: " +
                "<br/>GET /api/v1/devices?filter[devices.withoutZones]=true " +
                "<br/>Filter for unpopulated columns. Possible values: IP_ADDRESS, STREAM. Example: " +
                "<br/>GET /api/v1/devices?filter[devices.missingItem]=IP_ADDRESS") @RequestParam MultiValueMap<String, String> allRequestParams,
    @ParameterObject @PageableDefault(sort = "name") Pageable pageable) {
        // A @RequestParam MultiValueMap receives every query parameter, so besides filter[...]
        // entries the service also sees page, size and sort. When no sort is given, the Pageable
        // defaults to sorting by name.
        Page<DeviceJson> devices = JsonTransformer.transformPageToPublic(
                deviceService.getDevices(allRequestParams, pageable));
        // Builds the link model from the already transformed page, so links describe the same page
        // number and size as the returned content.
        PagedModel<DeviceJson> devicePagedModel = pagedResourcesAssembler.toModel(devices);
        // Status, requested pageable, content page and link model are combined here into the
        // ResponseEntity. For example, page=2&size=1 over 7 devices gives prev page 1, next page 3
        // and last page 6, as in the Link example above.
        return new ResponseHandler<DeviceJson>().addPaginationHeaders(HttpStatus.OK, pageable, devices, devicePagedModel);
    }

    @Operation(summary = "A GET request to get a device")
    @ApiResponses(value = {
            @ApiResponse(responseCode = "200", description = "Found the device"),
            @ApiResponse(responseCode = "400", description = "Invalid mac supplied", content = @Content),
            @ApiResponse(responseCode = "404", description = "Device not found", content = @Content)
    })
    @GetMapping(produces = "application/json", value = "{mac}")
    public SingleWrapper<DeviceJson> getDevice(@Parameter(description = "ID of the device - mac address")
                                                   @PathVariable @MACAddress String mac) {
        // No not-found check happens in this method, so the documented 404 depends on what
        // deviceService.getDevice does for an unknown MAC.
        DeviceJson device = JsonTransformer.transformDeviceToPublic(deviceService.getDevice(mac));
        // Wraps the single device in the common envelope, unlike the list endpoint, which returns
        // a Page.
        return new SingleWrapper<>(device);
    }

    /**
     * Only application/merge-patch+json bodies are mapped, so a request sent as plain
     * application/json gets 415 Unsupported Media Type from Spring.
     */
    @Operation(summary = "A PATCH request for batch updating of devices. User can change some parameteres, for example volume.")
    @ApiResponses(@ApiResponse(responseCode = "204", description = "Updated devices"))
    @PatchMapping(consumes = "application/merge-patch+json")
    @ResponseStatus(HttpStatus.NO_CONTENT)
    public void updateDevices(@RequestBody @Valid AamDevBucketJson aamDevBucketJson,
                              @Parameter(description = "Sink identifiers. When populated then only sinks with given id will be updated for given device. " +
                                      "Also comma separated list is supported, for example sinkIds=10,20,30")
                              @RequestParam(value = "sinkIds", required = false) List<Integer> sinkIds) {
        // sinkIds is null when the parameter is absent. A value like '10,20,30' is split and
        // converted by Spring into [10, 20, 30], and a non-numeric entry fails conversion before
        // this line runs.
        deviceService.updateDevices(aamDevBucketJson, sinkIds);
    }


    /**
     * Same contract as the batch update, but for one device addressed by MAC. Both the path MAC
     * and the body must pass validation before the service call, and the response is 204 with no
     * body.
     */
    @Operation(summary = "A PATCH request for updating an existing device specified by its mac")
    @ApiResponses(@ApiResponse(responseCode = "204", description = "Updated the device"))
    @PatchMapping(value = "{mac}", consumes = "application/merge-patch+json")
    @ResponseStatus(HttpStatus.NO_CONTENT)
    public void updateDevice(@Parameter(description = "ID of the device - mac address")
                             @PathVariable @MACAddress String mac, //mac address determines device
                             @RequestBody @Valid AamDevJson aamDevJson, // device pojo
                             @Parameter(description = "Sink identifiers. When populated then only sinks with given id will be updated for given device. " +
                                     "Also comma separated list is supported, for example sinkIds=10,20,30")
                             @RequestParam(value = "sinkIds", required = false) List<Integer> sinkIds) {
        // The device to update is identified by the path MAC, passed as the first argument
        // together with the validated body and the optional sink filter.
        deviceService.updateDevice(mac, aamDevJson, sinkIds);
    }
}
