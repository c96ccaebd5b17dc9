/*
 * Declares how media hardware endpoints are listed and tied to zones through one monitor sink per
 * endpoint.
 */
package com.dortedex.aam.admin.service;

import com.dortedex.aam.admin.api.json.MediaHwJson;

import java.util.List;

/**
 * Media hardware endpoints of the nodes (media_hw_endpoint, reported by the engine). An endpoint
 * plays into a physical zone through its monitor sink: a sink of the default device of type
 * HW_ENDPOINT whose propid is the endpoint id.
 */
public interface MediaHwService {

    /**
     * Returns one entry per endpoint row, with its node's name attached.
     */
    List<MediaHwJson> getMediaHws();

    /**
     * Makes the endpoint's monitor sink on first use; 404 for an unknown endpoint.
     */
    void assignToZone(Integer zoneId, Integer hwId);

    /**
     * 404 when the endpoint is not in the zone.
     */
    void unassignFromZone(Integer zoneId, Integer hwId);
}
