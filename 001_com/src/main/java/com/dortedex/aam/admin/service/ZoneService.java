/*
 * Contract for zone administration, as used by the web API. Physical and content zones are listed,
 * created, read, replaced, patched and deleted by id, and the sources of content zones are handled
 * the same way. Each patch method takes either a JSON Merge Patch or a JSON Patch document. Create
 * methods return the new row's id, and list methods page their results through Spring Data's
 * Pageable.
 */
package com.dortedex.aam.admin.service;

import com.dortedex.aam.admin.api.json.DeviceJson;
import com.dortedex.aam.admin.api.json.SourcePriorityGroup;
import com.dortedex.aam.admin.api.json.ZoneCreateData;
import com.dortedex.aam.admin.api.json.ZoneJson;
import com.dortedex.aam.admin.api.json.ZoneSourceGlobJson;
import com.dortedex.aam.admin.api.json.ZoneSourceJson;

import cz.nn.netspeaker.common.gen.enums.NetspkEAamSourceCategory;
import cz.nn.netspeaker.common.gen.enums.NetspkEAamZoneType;

import java.time.LocalDateTime;
import java.util.List;

import javax.json.JsonMergePatch;
import javax.json.JsonPatch;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;

/**
 * Physical and content zones, the devices in them and the sources assigned to content zones.
 */
public interface ZoneService {

    /**
     * The query is a name prefix, and withControlled is passed to the DAO unchanged. The total
     * counts the whole filtered set, not just the page.
     */
    Page<ZoneJson> listZones(List<NetspkEAamZoneType> types, boolean withControlled, Pageable pageable, String query);

    int createZone(ZoneCreateData zoneCreateData);

    ZoneJson getZone(int zoneId);

    ZoneJson getRootZone();

    Page<DeviceJson> listZoneDevices(Pageable pageable, int zoneId, boolean withControlled);

    Page<DeviceJson> listZoneDevicesRec(Pageable pageable, int zoneId);

    /**
     * The type must match the stored zone's type; otherwise the call fails with 400.
     */
    void updateZone(int zoneId, NetspkEAamZoneType type, ZoneJson zoneJson);

    void mergeZone(int zoneId, NetspkEAamZoneType type, JsonMergePatch jsonMergePatch);

    void patchZone(int zoneId, NetspkEAamZoneType type, JsonPatch jsonPatch);

    void deleteZone(int zoneId);

    /**
     * Returns how deep the zone's subtree goes. Moving a zone adds this to its new depth before
     * the level limit is checked.
     */
    int findMaxChildZoneDepth(int zoneId, NetspkEAamZoneType type);

    /**
     * A null date returns all schedulers of each zone source. A date keeps only the schedulers
     * with an occurrence from that date on.
     */
    Page<ZoneSourceJson> listZoneSources(int zoneId, Pageable pageable, String query, LocalDateTime date);

    int createZoneSource(int zoneId, ZoneSourceJson zoneSourceJson);

    ZoneSourceJson getZoneSource(int zoneId, int zoneSourceId);

    void deleteZoneSource(int zoneId, int zoneSourceId);

    void updateZoneSource(int zoneId, int zoneSourceId, ZoneSourceJson zoneSourceJson);

    void mergeZoneSource(int zoneId, int zoneSourceId, JsonMergePatch jsonMergePatch);

    /**
     * The result is a single list across all content zones, with no paging.
     */
    List<ZoneSourceGlobJson> listZoneSourcesGlob(NetspkEAamSourceCategory category);

    /**
     * Moves the zone source to the top of the priority group within its source category.
     */
    void setPriorityGroup(int propSourceId, SourcePriorityGroup priorityGroup, NetspkEAamSourceCategory category);
}
