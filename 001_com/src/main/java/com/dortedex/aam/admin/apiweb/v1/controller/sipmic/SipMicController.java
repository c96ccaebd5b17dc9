/*
 * Serves SIP MIC devices and their numbered functions over HTTP under /webapi/v1, along with two
 * brief lists of content zones and sources. Each handler passes its path and query values straight
 * to the one SipMicService and does no work of its own. Reads wrap the result in
 * UnpagedCollectionWrapper for lists or SingleWrapper for one object. Writes answer 204 with an
 * empty body. Because the class is marked @Validated, Spring method validation checks constraint
 * annotations on parameters, such as @NotNull, @MACAddress, @SourceExists and @ZoneExists, before
 * the service is called, and @Valid checks the PUT body.
 */
package com.dortedex.aam.admin.apiweb.v1.controller.sipmic;

import com.dortedex.aam.admin.service.SipMicService;
import com.dortedex.aam.admin.validation.annotation.MACAddress;
import com.dortedex.aam.admin.validation.annotation.SourceExists;
import com.dortedex.aam.admin.validation.annotation.ZoneExists;

import cz.nn.common.spring.web.page.SingleWrapper;
import cz.nn.common.spring.web.page.UnpagedCollectionWrapper;
import cz.nn.netspeaker.common.gen.enums.NetspkEAamSourceCategory;
import cz.nn.netspeaker.common.gen.enums.NetspkEAamSourceType;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.responses.ApiResponses;
import io.swagger.v3.oas.annotations.tags.Tag;

import java.util.Collection;
import java.util.List;

import javax.validation.Valid;
import javax.validation.constraints.NotNull;

import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.validation.annotation.Validated;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PatchMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.bind.annotation.RestController;

/**
 * REST controller for managing SIP MIC devices.
 **/
@RestController
@RequestMapping(value = "/webapi/v1")
@Tag(name = "SIP MIC", description =
    "sipMics resource is used to modify, list and delete devices which work as a sip mic device. "
        + "Devices are automatically detected, hence no creation exists. "
        + "But the devices can be deleted in case they doesn\u2019t work (if they work, they will be detected again).")
@Validated
public class SipMicController {
    /**
     * Set once through the constructor, so every request uses the same service instance; the
     * controller keeps no other state.
     */
    private final SipMicService sipMicService;

    public SipMicController(
        SipMicService sipMicService) {
        this.sipMicService = sipMicService;
    }

    /**
     * Retrieves a list of SIP MIC devices.
     *
     * @return an UnpagedCollectionWrapper with all SIP MIC devices
     */
    @Operation(summary = "Retrieve a List of SIP MIC Devices", description = "A GET request to list SIP MIC devices")
    @ApiResponses(@ApiResponse(responseCode = "200", description = "Success"))
    @GetMapping(value = "/sipMics", produces = MediaType.APPLICATION_JSON_VALUE)
    public UnpagedCollectionWrapper<SipMicShortJson> getSipMics() {
        // The whole list goes back in one response, because no paging parameters are accepted, so
        // its size depends only on what the service returns.
        List<SipMicShortJson> sipMics = sipMicService.getSipMics();
        return new UnpagedCollectionWrapper<>(sipMics);
    }

    /**
     * Retrieves a specific SIP MIC device.
     *
     * @param mac the MAC address of the SIP MIC device
     * @return a SingleWrapper with the data of the requested device
     */
    @Operation(summary = "Retrieve a SIP MIC Device", description = "A GET request to get SIP MIC device")
    @ApiResponses(@ApiResponse(responseCode = "200", description = "Success"))
    @GetMapping(value = "/sipMics/{mac}", produces = MediaType.APPLICATION_JSON_VALUE)
    public SingleWrapper<SipMicJson> getSipMic(
        @Parameter(description = "MAC address") @PathVariable @NotNull @MACAddress String mac) {
        // The mac reaches this call only after passing @NotNull and @MACAddress; a value rejected
        // there fails the request with a validation error, and the service is never called. What
        // happens when no device has this MAC is decided by the service.
        SipMicJson sipMicJson = sipMicService.getSipMic(mac);
        return new SingleWrapper<>(sipMicJson);
    }

    /**
     * Updates a specific SIP MIC device.
     *
     * @param mac the MAC address of the device to update
     * @param sipMicJson the updated data of the device
     */
    @Operation(summary = "Update a SIP MIC Device", description =
        "A PUT request to update SIP MIC device. "
            + "Since it\u2019s automatically detected in fact only name of device may be updated. "
            + "This operation serve also for adding and removing 12 functions with concrete parameters.")
    @ApiResponses(@ApiResponse(responseCode = "204", description = "No Content"))
    @PutMapping(value = "/sipMics/{mac}", consumes = MediaType.APPLICATION_JSON_VALUE)
    @ResponseStatus(HttpStatus.NO_CONTENT)
    public void updateDevice(@Parameter(description = "MAC address") @PathVariable @NotNull @MACAddress String mac, @RequestBody @Valid SipMicJson sipMicJson) {
        // PUT and PATCH on the same path both end in this same service call. This PUT handler also
        // validates the body with @Valid and the mac with @NotNull and @MACAddress, while the
        // PATCH handler below passes both on as received.
        sipMicService.updateSipMic(mac, sipMicJson);
    }

    /**
     * Updates a specific SIP MIC device.
     *
     * @param mac the MAC address of the device to update
     * @param sipMicJson the updated data of the device
     */
    @Operation(summary = "Update a SIP MIC Device by PATCH", description =
            "A PATCH to update SIP MIC device. "
                    + "Since it\u2019s automatically detected in fact only name of device may be updated. "
                    + "This operation serve also for adding and removing 12 functions with concrete parameters.")
    @ApiResponses(@ApiResponse(responseCode = "204", description = "No Content"))
    @PatchMapping(value = "/sipMics/{mac}",  consumes = "application/merge-patch+json")
    @ResponseStatus(HttpStatus.NO_CONTENT)
    public void updateDevice2(@Parameter(description = "MAC address") @PathVariable String mac, @RequestBody SipMicJson sipMicJson) {
        // The merge-patch body is bound as a whole SipMicJson, the same type PUT uses, and goes to
        // the same updateSipMic, so any difference between a full and a partial update is left to
        // the service. Only requests with Content-Type application/merge-patch+json reach this
        // handler.
        sipMicService.updateSipMic(mac, sipMicJson);
    }

    /**
     * Deletes a specific SIP MIC device.
     *
     * @param mac the MAC address of the device to delete
     */
    @Operation(summary = "Delete a SIP MIC Device", description = "A DELETE request to delete SIP MIC device.")
    @ApiResponses(@ApiResponse(responseCode = "204", description = "No Content"))
    @DeleteMapping(value = "/sipMics/{mac}")
    @ResponseStatus(HttpStatus.NO_CONTENT)
    public void deleteDevice(@Parameter(description = "MAC address") @PathVariable @MACAddress String mac) {
        // Per the tag description, a device that still works is detected again after deletion, so
        // this call does not stop it from coming back.
        sipMicService.deleteSipMic(mac);
    }

    /**
     * Deletes all functions related to a specific source and/or content zone of any MIC.
     */
    @Operation(summary = "Delete a SIP MIC Function", description =
            "A DELETE request to delete SIP MIC function. Function must be the PLAY_CLIP type.")
    @ApiResponses(@ApiResponse(responseCode = "204", description = "No Content"))
    @DeleteMapping(value = "/sipMicFuncs")
    @ResponseStatus(HttpStatus.NO_CONTENT)
    public void deleteSimpMicFunc(@Parameter(description = "ID of source")
                                  @RequestParam(value = "sourceId", required = false)
                                  @SourceExists Integer sourceId,
                                  @Parameter(description = "ID of zone")
                              @RequestParam(value = "zoneId", required = false)
                                  @ZoneExists Integer zoneId) {
        // Both ids are optional, so either one, both or neither may be null here. How a null
        // narrows or widens the deletion is decided by the service. This call picks the (Integer,
        // Integer) overload, not the (String, Integer) one used for a single device.
        sipMicService.deleteSipMicFunc(sourceId, zoneId);
    }

    /**
     * Deletes a specific function of SIP MIC device.
     *
     * @param mac the MAC address of the device containing the function
     * @param number the number (index) of the function to be removed
     */
    @Operation(summary = "Delete a SIP MIC Function 2", description = "A DELETE request to delete SIP MIC function.")
    @ApiResponses(@ApiResponse(responseCode = "204", description = "No Content"))
    @DeleteMapping(value = "/sipMics/{mac}/sipMicFuncs/{number}")
    @ResponseStatus(HttpStatus.NO_CONTENT)
    public void deleteSimpMicFunc2(@Parameter(description = "MAC address") @PathVariable String mac,
            @Parameter(description = "Function number 1 - 12") @PathVariable Integer number) {
        // The String mac selects the per-device overload of deleteSipMicFunc. The number goes on
        // as given: the 1 - 12 range appears only in the parameter description and is not checked
        // in this method.
        sipMicService.deleteSipMicFunc(mac, number);
    }

    /**
     * Lists content zones in brief form, optionally limited to those assigned to one source.
     */
    @Operation(summary = "Retrieve a List of Content Zones", description = "A GET request to list content zones.")
    @ApiResponses(@ApiResponse(responseCode = "200", description = "Success"))
    @GetMapping(value = "/briefContentZones", produces = MediaType.APPLICATION_JSON_VALUE)
    public UnpagedCollectionWrapper<ZoneShortInfoJson> getZonesWithSource(
        @Parameter(description = "Source ID to which the content zones are assigned. Optional, when missing, all content zones with relation to a source will be returned.")
        @RequestParam(value = "sourceId", required = false) @SourceExists Integer sourceId
    ) {
        // sourceId may be null; per its parameter description, null returns every content zone
        // that has a relation to a source.
        List<ZoneShortInfoJson> zones = sipMicService.getZones(sourceId);
        return new UnpagedCollectionWrapper<>(zones);
    }

    /**
     * Lists sources in brief form, filtered by any mix of type, category, zone and scheduler
     * presence; every filter is optional.
     */
    @Operation(summary = "Retrieve a List of Sources", description = "A GET request to list sources connected to content zone.")
    @ApiResponses(@ApiResponse(responseCode = "200", description = "Success"))
    @GetMapping(value = "/briefSources", produces = MediaType.APPLICATION_JSON_VALUE)
    public UnpagedCollectionWrapper<SourceShortJson> getSources(
            @Parameter(description = "Optional. Source type")
            @RequestParam(value = "sourceType", required = false) Collection<NetspkEAamSourceType> sourceType,
        @Parameter(description = "Optional. Category")
            @RequestParam(value = "category", required = false) Collection<NetspkEAamSourceCategory> category,
        @Parameter(description = "Optional. Zone id of content zone")
            @RequestParam(value = "zoneId", required = false) @ZoneExists Integer zoneId,
        @Parameter(description = "Optional. Usable only when req. par. zoneId exists. " +
            "When true then only sources where scheduler exists for zone-source will be returned. " +
            "When false then only sources where scheduler doesn\u2019t exist for zone-source will be returned.")
            @RequestParam(value = "hasScheduler", required = false) Boolean hasScheduler
    ) {
        // All four filters go to the service unchanged, and an absent one arrives as null. The
        // collection parameters bind repeated query values, so sourceType given twice produces a
        // two-element collection. Per its description, hasScheduler matters only when zoneId is
        // present, but this method does not enforce that pairing.
        List<SourceShortJson> sources = sipMicService.getSources(sourceType, category, zoneId, hasScheduler);
        return new UnpagedCollectionWrapper<>(sources);
    }
}
