/*
 * Declares the zone category volume operations: a read that reports each category together with
 * its inherited values, two partial writes that touch only the fields the request marks, one of
 * them limited to current gain and mute, and a reset to the default gain.
 */
package com.dortedex.aam.admin.service;

import com.dortedex.aam.admin.api.json.CategoryVolumeJson;
import com.dortedex.aam.admin.api.json.ResetVolumeJson;
import com.dortedex.aam.admin.api.json.ZoneVolumesJson;

import cz.nn.netspeaker.common.gen.enums.NetspkEAamSourceCategory;

/**
 * Category volumes of a zone (the prop categories of its ZONE prop).
 */
public interface ZoneVolumeService {

    /**
     * The result also carries the volumes of each physical parent, each resolved over its own
     * ancestors.
     */
    ZoneVolumesJson listVolumes(int zoneId);

    /**
     * Writes the current gain offset and the mute of the category.
     */
    void updateCurrentVolume(int zoneId, NetspkEAamSourceCategory category, CategoryVolumeJson volume);

    /**
     * Writes every volume setting of the category that the request sets.
     */
    void updateVolume(int zoneId, NetspkEAamSourceCategory category, CategoryVolumeJson volume);

    /**
     * Sets the current gain offset of the category back to its default, in the sub-zones too when
     * recursive.
     */
    void resetCurrentVolume(int zoneId, NetspkEAamSourceCategory category, ResetVolumeJson resetVolumeJson);
}
