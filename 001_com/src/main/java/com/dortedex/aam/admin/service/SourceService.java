/*
 * Declares source management: listing sources with typed filters or from the raw request
 * parameters, reading, creating, updating, deleting and merge-patching a source, and the RTP
 * payload types of a source keyed by payload type number. It also covers gain, playlist items
 * added or removed singly or in packs and reordered, links to media hardware, audio profiles,
 * priorities within a priority group, and zone assignment.
 */
package com.dortedex.aam.admin.service;

import com.dortedex.aam.admin.api.json.AamAudioProfileJson;
import com.dortedex.aam.admin.api.json.GainJson;
import com.dortedex.aam.admin.api.json.PlaylistItemBitJson;
import com.dortedex.aam.admin.api.json.PlaylistItemJson;
import com.dortedex.aam.admin.api.json.PlaylistItemPackJson;
import com.dortedex.aam.admin.api.json.RtpPayloadTypeJson;
import com.dortedex.aam.admin.api.json.SourceJson;
import com.dortedex.aam.admin.api.json.SourcePriorityGroup;
import com.dortedex.aam.admin.api.json.SourceZoneJson;
import com.dortedex.aam.admin.api.json.ZoneSourceGlobJson;

import cz.nn.netspeaker.common.gen.enums.NetspkEAamSourceCategory;
import cz.nn.netspeaker.common.gen.enums.NetspkEAamSourceType;
import cz.nn.netspeaker.common.gen.enums.NetspkEAamZoneType;

import java.util.List;

import javax.json.JsonMergePatch;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.util.MultiValueMap;

/**
 * Audio sources with their RTP payload types, playlists, media hardware and zone assignment.
 */
public interface SourceService {

    Page<SourceJson> getSources(Pageable pageable, String query, List<NetspkEAamSourceType> sourceType,
            NetspkEAamSourceCategory category, Integer zoneId, Integer deviceZoneId, List<String> deviceTypes,
            Boolean isBridge);

    /**
     * The filters arrive as the raw request parameter map, where a key may repeat, instead of as
     * typed arguments.
     */
    Page<SourceJson> getSourcesFiltered(MultiValueMap<String, String> allRequestParams, Pageable pageable);

    SourceJson getSource(Integer streamId);

    void deleteSource(Integer sourceId);

    void updateSource(Integer streamId, SourceJson streamJson);

    SourceJson createSource(SourceJson streamJson);

    /**
     * A payload type is addressed by the source id together with its pType number.
     */
    void updateSourceRtpPayload(Integer streamId, Integer pType, RtpPayloadTypeJson payloadTypeJson);

    void deleteSourcePType(Integer streamId, Integer pType);

    RtpPayloadTypeJson createSourcePType(Integer streamId, RtpPayloadTypeJson payloadTypeJson);

    RtpPayloadTypeJson getSourcePType(Integer streamId, Integer pTypeId);

    List<RtpPayloadTypeJson> getSourcePTypes(Integer streamId);

    GainJson getGain(Integer entityId);

    void setGain(Integer entityId, GainJson gainJson);

    void deletePlaylistItem(Integer sourceId, Integer itemId);

    PlaylistItemJson getPlaylistItem(Integer sourceId, Integer itemId);

    PlaylistItemBitJson addPlaylistItem(Integer sourceId, PlaylistItemBitJson playlistItemBitJson);

    PlaylistItemPackJson addPlaylistItems(Integer sourceId, PlaylistItemPackJson playlistItemPackJson);

    /**
     * Ordering takes the same pack type as adding and deleting several items.
     */
    void orderPlaylistItems(Integer sourceId, PlaylistItemPackJson playlistItemPackJson);

    void deletePlaylistItems(Integer sourceId, PlaylistItemPackJson playlistItemPackJson);

    void addMediaHw(Integer sourceId, Integer mediaHwId);

    void removeMediaHw(Integer sourceId, Integer mediaHwId);

    List<AamAudioProfileJson> getAudioProfiles(Boolean nonPcm);

    void cleanNetSourceEntries(Integer sourceId);

    List<ZoneSourceGlobJson> getSourcesWithPriority(NetspkEAamSourceCategory category,
            List<NetspkEAamZoneType> zoneTypes);

    /**
     * precedingId is the same kind of argument that
     * SourcePriorityGroupService.computePriorityByHalving takes.
     */
    void changeSourcePriority(int srcId, SourcePriorityGroup priorityGroup, Integer precedingId);

    void assignToZone(int sourceId, SourceZoneJson sourceZone);

    SourceZoneJson getSourceZones(int sourceId);

    /**
     * Takes a JSON merge patch: members present replace the stored values, null members clear
     * them, and absent fields stay as they are.
     */
    void mergeSource(int sourceId, JsonMergePatch mergePatch);
}
