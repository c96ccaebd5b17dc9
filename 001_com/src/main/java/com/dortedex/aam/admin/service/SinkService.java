/*
 * Declares the sink operations that SinkServiceImpl carries out: moving a sink between physical
 * zones or taking it out of every zone, reading a sink with its zones, reading what it plays now,
 * and changing its volume and mute.
 */
package com.dortedex.aam.admin.service;

import com.dortedex.aam.admin.api.json.SinkJson;
import com.dortedex.aam.admin.apiweb.v1.controller.sink.PlayingSinkJson;
import com.dortedex.aam.admin.apiweb.v1.controller.sink.SinkVolumePropJson;

import java.util.Set;

/**
 * Device sinks: their physical zone, volume and what they play. One bean serves the controllers'
 * sinkService and zoneSinkService.
 */
public interface SinkService {

    /**
     * Puts the sink into the physical zone; it leaves the other physical zone it was in (a move).
     * 404 for an unknown sink.
     */
    void assignSinkToZone(Integer zoneId, Integer sinkId);

    /**
     * 404 when the sink is not in the zone.
     */
    void deleteSinkFromZone(Integer zoneId, Integer sinkId);

    /**
     * Returns the sink with every zone it is assigned to, session zones included.
     */
    SinkJson getSink(Integer sinkId);

    /**
     * 404 while the sink plays nothing.
     */
    PlayingSinkJson getSinkPlaying(Integer sinkId);

    /**
     * A null volume or muted leaves that value as it is.
     */
    void updateSinkVolume(Integer sinkId, SinkVolumePropJson sinkVolumePropJson);

    /**
     * Takes the sinks out of every zone; unknown or unassigned sinks are skipped.
     */
    void unassignSinks(Set<Integer> sinkIds);
}
