package com.dortedex.aam.admin.service;

import com.dortedex.aam.admin.api.json.AamDevBucketJson;
import com.dortedex.aam.admin.api.json.AamDevJson;
import com.dortedex.aam.admin.api.json.AssignedDevicesJson;
import com.dortedex.aam.admin.api.json.DeviceJson;
import com.dortedex.aam.admin.apiweb.v1.controller.device.MissingItem;
import com.dortedex.aam.admin.apiweb.v1.controller.device.SpkStatusFilter;

import java.util.List;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.util.MultiValueMap;

/**
 * Devices: the discovered ones (aam_dis_dev) with their assigned record (aam_dev) and its sinks.
 */
public interface DeviceService {

    /**
     * Devices matching the optional criteria; a null criterion is not applied.
     */
    Page<DeviceJson> getDevices(Pageable pageable, String query, SpkStatusFilter status, boolean withoutZones,
                                MissingItem missingItem);

    /**
     * Devices matching the filter[devices.*] parameters (public API); other parameters are ignored.
     */
    Page<DeviceJson> getDevices(MultiValueMap<String, String> allRequestParams, Pageable pageable);

    /**
     * 404 when no device has the MAC.
     */
    DeviceJson getDevice(String mac);

    /**
     * Sets the output gain of the assigned devices named by MAC; with sinkIds only of those sinks.
     */
    void updateDevices(AamDevBucketJson aamDevBucketJson, List<Integer> sinkIds);

    /**
     * Sets the name and output gain of an assigned device; with sinkIds the gain only of those sinks.
     */
    void updateDevice(String mac, AamDevJson aamDevJson, List<Integer> sinkIds);

    /**
     * Deletes the assigned records (device, sinks, their zone assignments); the devices stay
     * discovered.
     */
    void deleteDevices(AssignedDevicesJson assignedDevicesJson);
}
