/*
 * Converts DTOs in both directions between the internal web API types in
 * com.dortedex.aam.admin.api.json and the public API types, with one static method per type and
 * direction and no shared state. Conversions nest: a source calls the hardware-endpoint and
 * playlist converters, which map each list element in turn, and every ID goes through
 * transformIdToPublic or transformIdFromPublic, which turn internal Integer IDs into decimal
 * strings and back with validation. Three-valued internal flags (NetspkEAamDefaultBool) become
 * nullable Booleans on the way out and are rebuilt on the way in, in some places guided by the
 * public object's dirty-field tracking. Page converters map the content and keep the original
 * pageable and total count. Every method returns null for null input, except the two ...CreateData
 * builders.
 */
package com.dortedex.aam.admin.publicapi;

import com.dortedex.aam.admin.api.json.ContentZoneJson;
import com.dortedex.aam.admin.api.json.DeviceJson;
import com.dortedex.aam.admin.api.json.HwEndpointJson;
import com.dortedex.aam.admin.api.json.MediaHwBindJson;
import com.dortedex.aam.admin.api.json.PhysZoneJson;
import com.dortedex.aam.admin.api.json.PlaylistItemBitJson;
import com.dortedex.aam.admin.api.json.PlaylistItemJson;
import com.dortedex.aam.admin.api.json.PlaylistItemPackJson;
import com.dortedex.aam.admin.api.json.PlaylistJson;
import com.dortedex.aam.admin.api.json.RtpPayloadTypeJson;
import com.dortedex.aam.admin.api.json.SecUserJson;
import com.dortedex.aam.admin.api.json.SinkstatJson;
import com.dortedex.aam.admin.api.json.SourceJson;
import com.dortedex.aam.admin.api.json.SourceSelectionJson;
import com.dortedex.aam.admin.api.json.VolumeJson;
import com.dortedex.aam.admin.api.json.ZoneCreateData;
import com.dortedex.aam.admin.api.json.ZoneJson;
import com.dortedex.aam.admin.api.json.ZoneSourceJson;
import com.dortedex.aam.admin.publicapi.device.AamDevSinkJson;
import com.dortedex.aam.admin.publicapi.site.CategoryVolumeShortJson;
import com.dortedex.aam.admin.publicapi.site.SiteJson;
import com.dortedex.aam.admin.publicapi.site.SiteVolumesJson;

import cz.nn.common.spring.web.validation.Validator;
import cz.nn.netspeaker.common.gen.enums.NetspkEAamDefaultBool;
import cz.nn.netspeaker.common.gen.enums.NetspkEAamSourceCategory;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageImpl;
import org.springframework.http.HttpStatus;

/**
 * This class contains only static methods that transform jsons (dtos). Between the internal API (DTOs used by web) and the
 * public API methods.<br> This class uses getters and setters to transform the json object.
 */
public class JsonTransformer {

    /**
     * Builds the internal sink statistic from the public one. Counters, gain, delay, correction,
     * address, mute and stream type are copied unchanged; only the sink, node and source IDs are
     * parsed from strings. A malformed ID such as "07" fails validation partway through, so no
     * result is returned.
     */
    public static SinkstatJson transformSinkStatFromPublic(com.dortedex.aam.admin.publicapi.sinkstat.SinkstatJson publicapiSinkstat) {
        if (publicapiSinkstat == null) {
            return null;
        }

        SinkstatJson result = new SinkstatJson();

        result.setUpdatetime(publicapiSinkstat.getUpdatetime());
        result.setAvrdelay(publicapiSinkstat.getAvrdelay());
        result.setCorrection(publicapiSinkstat.getCorrection());
        result.setGain(publicapiSinkstat.getGain());
        result.setIpaddr(publicapiSinkstat.getIpaddr());
        result.setLatency(publicapiSinkstat.getLatency());
        result.setLost(publicapiSinkstat.getLost());
        result.setMute(publicapiSinkstat.getMute());
        result.setOverrun(publicapiSinkstat.getOverrun());
        result.setResync(publicapiSinkstat.getResync());
        result.setRx(publicapiSinkstat.getRx());
        result.setSinkid(transformIdFromPublic(publicapiSinkstat.getSinkid()));
        result.setNodeid(transformIdFromPublic(publicapiSinkstat.getNodeid()));
        result.setSourceid(transformIdFromPublic(publicapiSinkstat.getSourceid()));
        result.setUnderrun(publicapiSinkstat.getUnderrun());
        result.setStreamType(publicapiSinkstat.getStreamType());

        return result;
    }

    /**
     * Copies every field of an internal sink statistic into the public type. Only the three IDs
     * change form, e.g. sink 12 becomes "12", and a null ID stays null.
     */
    public static com.dortedex.aam.admin.publicapi.sinkstat.SinkstatJson transformSinkStatToPublic(SinkstatJson webapiSinkstat) {
        if (webapiSinkstat == null) {
            return null;
        }

        com.dortedex.aam.admin.publicapi.sinkstat.SinkstatJson result = new com.dortedex.aam.admin.publicapi.sinkstat.SinkstatJson();

        result.setUpdatetime(webapiSinkstat.getUpdatetime());
        result.setAvrdelay(webapiSinkstat.getAvrdelay());
        result.setCorrection(webapiSinkstat.getCorrection());
        result.setGain(webapiSinkstat.getGain());
        result.setIpaddr(webapiSinkstat.getIpaddr());
        result.setLatency(webapiSinkstat.getLatency());
        result.setLost(webapiSinkstat.getLost());
        result.setMute(webapiSinkstat.getMute());
        result.setOverrun(webapiSinkstat.getOverrun());
        result.setResync(webapiSinkstat.getResync());
        result.setRx(webapiSinkstat.getRx());
        result.setSinkid(transformIdToPublic(webapiSinkstat.getSinkid()));
        result.setNodeid(transformIdToPublic(webapiSinkstat.getNodeid()));
        result.setSourceid(transformIdToPublic(webapiSinkstat.getSourceid()));
        result.setUnderrun(webapiSinkstat.getUnderrun());
        result.setStreamType(webapiSinkstat.getStreamType());

        return result;
    }

    /**
     * Builds an internal user from the public one. The ID is validated and parsed; name, login and
     * password are passed through exactly as received.
     */
    public static SecUserJson transformSecUserFromPublic(com.dortedex.aam.admin.publicapi.secuser.SecUserJson publicapiUser) {
        if (publicapiUser == null) {
            return null;
        }

        SecUserJson result = new SecUserJson();

        result.setId(transformIdFromPublic(publicapiUser.getId()));
        result.setName(publicapiUser.getName());
        result.setLogin(publicapiUser.getLogin());
        result.setPassword(publicapiUser.getPassword());

        return result;
    }

    /**
     * Mirror of transformSecUserFromPublic: the internal ID becomes its decimal string, and name,
     * login and password are copied as they are.
     */
    public static com.dortedex.aam.admin.publicapi.secuser.SecUserJson transformSecUserToPublic(SecUserJson webapiUser) {
        if (webapiUser == null) {
            return null;
        }

        com.dortedex.aam.admin.publicapi.secuser.SecUserJson result = new com.dortedex.aam.admin.publicapi.secuser.SecUserJson();

        result.setId(transformIdToPublic(webapiUser.getId()));
        result.setName(webapiUser.getName());
        result.setLogin(webapiUser.getLogin());
        result.setPassword(webapiUser.getPassword());

        return result;
    }

    /**
     * Converts a pack of playlist item references. The predecessor ID is parsed, and each element
     * of the item list goes through transformPlaylistItemBitFromPublic in list order. A null list
     * stays null rather than becoming empty, and a null element stays a null element.
     */
    public static PlaylistItemPackJson transformPlaylistItemPackFromPublic(com.dortedex.aam.admin.publicapi.source.PlaylistItemPackJson publicapiItem) {
        if (publicapiItem == null) {
            return null;
        }

        PlaylistItemPackJson result = new PlaylistItemPackJson();
        result.setPredecessor(transformIdFromPublic(publicapiItem.getPredecessor()));
        result.setPlaylistItems(publicapiItem.getPlaylistItems() == null ? null : publicapiItem.getPlaylistItems().stream()
                .map(JsonTransformer::transformPlaylistItemBitFromPublic).collect(Collectors.toList()));
        return result;
    }

    /**
     * Only the two IDs are carried. Each is validated, so a bit with id "abc" aborts the whole
     * pack conversion.
     */
    public static PlaylistItemBitJson transformPlaylistItemBitFromPublic(com.dortedex.aam.admin.publicapi.source.PlaylistItemBitJson publicapiBit) {
        if (publicapiBit == null) {
            return null;
        }

        PlaylistItemBitJson result = new PlaylistItemBitJson();
        result.setId(transformIdFromPublic(publicapiBit.getId()));
        result.setLibraryItemId(transformIdFromPublic(publicapiBit.getLibraryItemId()));

        return result;
    }

    /**
     * Inverse of transformPlaylistItemPackFromPublic with the same null rules: a null pack gives
     * null, a null list stays null, and item order is kept.
     */
    public static com.dortedex.aam.admin.publicapi.source.PlaylistItemPackJson transformPlaylistItemPackToPublic(PlaylistItemPackJson webapiPack) {
        if (webapiPack == null) {
            return null;
        }
        com.dortedex.aam.admin.publicapi.source.PlaylistItemPackJson result = new com.dortedex.aam.admin.publicapi.source.PlaylistItemPackJson();
        result.setPredecessor(transformIdToPublic(webapiPack.getPredecessor()));
        result.setPlaylistItems(webapiPack.getPlaylistItems() == null ? null : webapiPack.getPlaylistItems().stream()
                .map(JsonTransformer::transformPlaylistItemBitToPublic).collect(Collectors.toList()));
        return result;

    }

    /**
     * Converts the item ID and the library item ID to strings; there is nothing else in a bit.
     */
    public static com.dortedex.aam.admin.publicapi.source.PlaylistItemBitJson transformPlaylistItemBitToPublic(PlaylistItemBitJson webapiBit) {
        if (webapiBit == null) {
            return null;
        }
        com.dortedex.aam.admin.publicapi.source.PlaylistItemBitJson result = new com.dortedex.aam.admin.publicapi.source.PlaylistItemBitJson();
        result.setId(transformIdToPublic(webapiBit.getId()));
        result.setLibraryItemId(transformIdToPublic(webapiBit.getLibraryItemId()));

        return result;
    }

    /**
     * Payload type, bit rate, codec setting and sample format are copied unchanged; only the ID is
     * parsed from its public string.
     */
    public static RtpPayloadTypeJson transformRtpPayloadTypeFromPublic(com.dortedex.aam.admin.publicapi.source.RtpPayloadTypeJson publicapiPtype) {
        if (publicapiPtype == null) {
            return null;
        }

        RtpPayloadTypeJson result = new RtpPayloadTypeJson();
        result.setPayloadType(publicapiPtype.getPayloadType());
        result.setId(transformIdFromPublic(publicapiPtype.getId()));
        result.setBitRate(publicapiPtype.getBitRate());
        result.setCodecSetting(publicapiPtype.getCodecSetting());
        result.setSampleFormat(publicapiPtype.getSampleFormat());

        return result;
    }

    /**
     * Mirror of transformRtpPayloadTypeFromPublic; only the ID changes from Integer to string.
     */
    public static com.dortedex.aam.admin.publicapi.source.RtpPayloadTypeJson transformRtpPayloadTypeToPublic(RtpPayloadTypeJson webapiPtype) {
        if (webapiPtype == null) {
            return null;
        }
        com.dortedex.aam.admin.publicapi.source.RtpPayloadTypeJson result = new com.dortedex.aam.admin.publicapi.source.RtpPayloadTypeJson();
        result.setPayloadType(webapiPtype.getPayloadType());
        result.setId(transformIdToPublic(webapiPtype.getId()));
        result.setBitRate(webapiPtype.getBitRate());
        result.setCodecSetting(webapiPtype.getCodecSetting());
        result.setSampleFormat(webapiPtype.getSampleFormat());

        return result;
    }

    /**
     * Builds an internal source. Scalar fields are copied. The content-zone ID list is parsed
     * element by element, and a null list stays null. The hardware endpoint and the playlist go to
     * their own converters, which return null for a missing part. bridge, netSource, rtp, voip and
     * the SIP microphone MAC list are handed over without conversion, so both source types hold
     * these in the same types.
     */
    public static SourceJson transformSourceFromPublic(com.dortedex.aam.admin.publicapi.source.SourceJson publicSource) {
        if (publicSource == null) {
            return null;
        }

        SourceJson result = new SourceJson();
        result.setBridge(publicSource.getBridge());
        result.setCategory(publicSource.getCategory());
        result.setId(transformIdFromPublic(publicSource.getId()));
        result.setEnabled(publicSource.isEnabled());
        result.setNetSource(publicSource.getNetSource());
        result.setSourceType(publicSource.getSourceType());
        result.setName(publicSource.getName());
        // Each ID is validated on its own, so one bad entry, e.g. ["3", "x"], stops the whole
        // source conversion.
        result.setContentZonesIds(publicSource.getContentZonesIds() == null ? null : publicSource.getContentZonesIds().stream()
                .map(JsonTransformer::transformIdFromPublic).collect(Collectors.toList()));
        result.setHwEndpoint(transformHwEndpointFromPublic(publicSource.getHwEndpoint()));
        result.setPlaylist(transformPlaylistFromPublic(publicSource.getPlaylist()));
        result.setRtp(publicSource.getRtp());
        result.setGainOffset(publicSource.getGainOffset());
        result.setSipMicDevicesMacs(publicSource.getSipMicDevicesMacs());
        result.setVoip(publicSource.getVoip());

        return result;
    }

    /**
     * Takes the public playlist. repeat and shuffle are copied, and items are mapped one by one
     * through transformPlaylistItemFromPublic, keeping their order.
     */
    public static PlaylistJson transformPlaylistFromPublic(com.dortedex.aam.admin.publicapi.source.PlaylistJson webapiPlaylist) {
        if (webapiPlaylist == null) {
            return null;
        }

        PlaylistJson result = new PlaylistJson();

        result.setRepeat(webapiPlaylist.isRepeat());
        result.setShuffle(webapiPlaylist.isShuffle());
        result.setItems(webapiPlaylist.getItems() == null ? null
                : webapiPlaylist.getItems().stream().map(JsonTransformer::transformPlaylistItemFromPublic).collect(Collectors.toList()));

        return result;
    }

    /**
     * Copies track metadata, path, duration, URL flag and status as they are. fileId and id are
     * the only parsed fields, so each must be null or a digit string without a leading zero.
     */
    public static PlaylistItemJson transformPlaylistItemFromPublic(com.dortedex.aam.admin.publicapi.source.PlaylistItemJson weabapiItem) {
        if (weabapiItem == null) {
            return null;
        }

        PlaylistItemJson result = new PlaylistItemJson();

        result.setAlbum(weabapiItem.getAlbum());
        result.setDuration(weabapiItem.getDuration());
        result.setFileId(transformIdFromPublic(weabapiItem.getFileId()));
        result.setArtist(weabapiItem.getArtist());
        result.setId(transformIdFromPublic(weabapiItem.getId()));
        result.setPath(weabapiItem.getPath());
        result.setTitle(weabapiItem.getTitle());
        result.setUrl(weabapiItem.isUrl());
        result.setStatus(weabapiItem.getStatus());

        return result;
    }

    /**
     * The endpoint is only a list of hardware bindings; each binding goes through
     * transformHwFromPublic, and a null list stays null.
     */
    public static HwEndpointJson transformHwEndpointFromPublic(com.dortedex.aam.admin.publicapi.source.HwEndpointJson publicapiHwEndpoint) {
        if (publicapiHwEndpoint == null) {
            return null;
        }

        HwEndpointJson result = new HwEndpointJson();
        result.setHws(
                publicapiHwEndpoint.getHws() == null ? null : publicapiHwEndpoint.getHws().stream().map(JsonTransformer::transformHwFromPublic)
                        .collect(Collectors.toList()));
        return result;
    }

    /**
     * The node and media hardware IDs are parsed. The two names are copied without being checked
     * against those IDs.
     */
    public static MediaHwBindJson transformHwFromPublic(com.dortedex.aam.admin.publicapi.source.MediaHwBindJson publicapiHw) {
        if (publicapiHw == null) {
            return null;
        }
        MediaHwBindJson result = new MediaHwBindJson();
        result.setMediaHwName(publicapiHw.getMediaHwName());
        result.setNodeId(transformIdFromPublic(publicapiHw.getNodeId()));
        result.setMediaHwId(transformIdFromPublic(publicapiHw.getMediaHwId()));
        result.setNodeName(publicapiHw.getNodeName());

        return result;
    }

    /**
     * Inverse of transformSourceFromPublic: the same fields are copied, and the IDs and nested
     * endpoint and playlist are converted toward the public form.
     */
    public static com.dortedex.aam.admin.publicapi.source.SourceJson transformSourceToPublic(SourceJson webapiSource) {
        if (webapiSource == null) {
            return null;
        }

        com.dortedex.aam.admin.publicapi.source.SourceJson result = new com.dortedex.aam.admin.publicapi.source.SourceJson();
        result.setBridge(webapiSource.getBridge());
        result.setCategory(webapiSource.getCategory());
        result.setId(transformIdToPublic(webapiSource.getId()));
        result.setEnabled(webapiSource.isEnabled());
        result.setNetSource(webapiSource.getNetSource());
        result.setSourceType(webapiSource.getSourceType());
        result.setName(webapiSource.getName());
        result.setContentZonesIds(webapiSource.getContentZonesIds() == null ? null : webapiSource.getContentZonesIds().stream()
                .map(JsonTransformer::transformIdToPublic).collect(Collectors.toList()));
        result.setHwEndpoint(transformHwEndpointToPublic(webapiSource.getHwEndpoint()));
        result.setPlaylist(transformPlaylistToPublic(webapiSource.getPlaylist()));
        result.setRtp(webapiSource.getRtp());
        result.setGainOffset(webapiSource.getGainOffset());
        result.setSipMicDevicesMacs(webapiSource.getSipMicDevicesMacs());
        result.setVoip(webapiSource.getVoip());

        return result;
    }

    /**
     * Maps the page content and wraps it in a new PageImpl that reuses the original pageable and
     * total element count, so the paging metadata is unchanged. For example, page two of size 20
     * out of 45 sources still reports 45 in total and 3 pages.
     */
    public static Page<com.dortedex.aam.admin.publicapi.source.SourceJson> transformSourcePageToPublic(Page<SourceJson> webapiPage) {
        if (webapiPage == null) {
            return null;
        }

        List<com.dortedex.aam.admin.publicapi.source.SourceJson> resultList = webapiPage.getContent() == null ? null
                : webapiPage.getContent().stream()
                        .map(JsonTransformer::transformSourceToPublic)
                        .collect(Collectors.toList());
        Page<com.dortedex.aam.admin.publicapi.source.SourceJson> result = new PageImpl<>(resultList, webapiPage.getPageable(),
                webapiPage.getTotalElements());

        return result;
    }

    /**
     * Public playlist built from the internal one: the flags are copied and each item goes through
     * transformPlaylistItemToPublic in order.
     */
    public static com.dortedex.aam.admin.publicapi.source.PlaylistJson transformPlaylistToPublic(PlaylistJson webapiPlaylist) {
        if (webapiPlaylist == null) {
            return null;
        }
        com.dortedex.aam.admin.publicapi.source.PlaylistJson result = new com.dortedex.aam.admin.publicapi.source.PlaylistJson();
        result.setRepeat(webapiPlaylist.isRepeat());
        result.setShuffle(webapiPlaylist.isShuffle());
        result.setItems(webapiPlaylist.getItems() == null ? null : webapiPlaylist.getItems().stream()
                .map(JsonTransformer::transformPlaylistItemToPublic).collect(Collectors.toList()));

        return result;
    }

    /**
     * Same field set as transformPlaylistItemFromPublic in the other direction; only id and fileId
     * become strings.
     */
    public static com.dortedex.aam.admin.publicapi.source.PlaylistItemJson transformPlaylistItemToPublic(PlaylistItemJson weabapiItem) {
        if (weabapiItem == null) {
            return null;
        }
        com.dortedex.aam.admin.publicapi.source.PlaylistItemJson result = new com.dortedex.aam.admin.publicapi.source.PlaylistItemJson();
        result.setAlbum(weabapiItem.getAlbum());
        result.setDuration(weabapiItem.getDuration());
        result.setFileId(transformIdToPublic(weabapiItem.getFileId()));
        result.setArtist(weabapiItem.getArtist());
        result.setId(transformIdToPublic(weabapiItem.getId()));
        result.setPath(weabapiItem.getPath());
        result.setTitle(weabapiItem.getTitle());
        result.setUrl(weabapiItem.isUrl());
        result.setStatus(weabapiItem.getStatus());

        return result;
    }

    /**
     * Maps each internal hardware binding through transformHwToPublic; a null list stays null.
     */
    public static com.dortedex.aam.admin.publicapi.source.HwEndpointJson transformHwEndpointToPublic(HwEndpointJson weabapiHwEndpoint) {
        if (weabapiHwEndpoint == null) {
            return null;
        }
        com.dortedex.aam.admin.publicapi.source.HwEndpointJson result = new com.dortedex.aam.admin.publicapi.source.HwEndpointJson();
        result.setHws(
                weabapiHwEndpoint.getHws() == null ? null : weabapiHwEndpoint.getHws().stream().map(JsonTransformer::transformHwToPublic)
                        .collect(Collectors.toList()));

        return result;
    }

    /**
     * Node and media hardware IDs become strings, and both names are copied.
     */
    public static com.dortedex.aam.admin.publicapi.source.MediaHwBindJson transformHwToPublic(MediaHwBindJson webapiHw) {
        if (webapiHw == null) {
            return null;
        }
        com.dortedex.aam.admin.publicapi.source.MediaHwBindJson result = new com.dortedex.aam.admin.publicapi.source.MediaHwBindJson();
        result.setMediaHwName(webapiHw.getMediaHwName());
        result.setNodeId(transformIdToPublic(webapiHw.getNodeId()));
        result.setMediaHwId(transformIdToPublic(webapiHw.getMediaHwId()));
        result.setNodeName(webapiHw.getNodeName());

        return result;
    }

    /**
     * Device page: each device is mapped by transformDeviceToPublic, while pageable and total
     * count come from the input page.
     */
    public static Page<com.dortedex.aam.admin.publicapi.device.DeviceJson> transformPageToPublic(Page<DeviceJson> webapiPage) {
        if (webapiPage == null) {
            return null;
        }
        List<com.dortedex.aam.admin.publicapi.device.DeviceJson> resultList = webapiPage.getContent() == null ? null
                : webapiPage.getContent().stream()
                        .map(JsonTransformer::transformDeviceToPublic)
                        .collect(Collectors.toList());

        Page<com.dortedex.aam.admin.publicapi.device.DeviceJson> result = new PageImpl<>(resultList, webapiPage.getPageable(),
                webapiPage.getTotalElements());

        return result;
    }

    /**
     * Only IP address, MAC, name, firmware version, status, type, product name and sinks are set
     * on the public device; no ID field is set here. Each sink is converted by
     * transformAamDevSinkToPublic.
     */
    public static com.dortedex.aam.admin.publicapi.device.DeviceJson transformDeviceToPublic(DeviceJson webapiDeviceJson) {
        if (webapiDeviceJson == null) {
            return null;
        }

        com.dortedex.aam.admin.publicapi.device.DeviceJson result = new com.dortedex.aam.admin.publicapi.device.DeviceJson();
        result.setIpAddress(webapiDeviceJson.getIpAddress());
        result.setMac(webapiDeviceJson.getMac());
        result.setName(webapiDeviceJson.getName());
        result.setFwVersion(webapiDeviceJson.getFwVersion());
        result.setSinks(webapiDeviceJson.getSinks() == null ? null : webapiDeviceJson.getSinks().stream()
                .map(JsonTransformer::transformAamDevSinkToPublic).collect(Collectors.toList()));
        result.setStatus(webapiDeviceJson.getStatus());
        result.setType(webapiDeviceJson.getType());
        result.setProductName(webapiDeviceJson.getProductName());

        return result;
    }

    /**
     * Physical-zone page: each internal ZoneJson is mapped by transformPhysZoneToPublic, and the
     * original paging data is kept.
     */
    public static Page<PhysZoneJson> transformPhysZonesPageToPublic(Page<ZoneJson> webapiPage) {
        if (webapiPage == null) {
            return null;
        }
        List<PhysZoneJson> resultList = webapiPage.get() == null ? null
                : webapiPage.getContent().stream()
                        .map(JsonTransformer::transformPhysZoneToPublic)
                        .collect(Collectors.toList());

        Page<PhysZoneJson> result = new PageImpl<>(resultList, webapiPage.getPageable(), webapiPage.getTotalElements());

        return result;
    }

    /**
     * Turns an internal zone into a public physical zone. Type and name are copied, and the zone
     * and parent IDs become strings. Three tri-state flags are reduced to Booleans, and the sink
     * and content-zone ID collections become string sets.
     */
    public static PhysZoneJson transformPhysZoneToPublic(ZoneJson zone) {
        if (zone == null) {
            return null;
        }
        PhysZoneJson result = new PhysZoneJson();
        result.setType(zone.getType());
        result.setId(transformIdToPublic(zone.getId()));
        result.setName(zone.getName());
        result.setParentZoneId(transformIdToPublic(zone.getParentZoneId()));

        // TRUE gives true and FALSE gives false. DEFAULT leaves muted unset, and so does a null
        // flag, which passes the outer test but matches neither constant. multicast and sinkStats
        // below follow the same rule.
        if (zone.getMuted() != NetspkEAamDefaultBool.DEFAULT) {
            if (zone.getMuted() == NetspkEAamDefaultBool.TRUE) {
                result.setMuted(true);
            } else if (zone.getMuted() == NetspkEAamDefaultBool.FALSE) {
                result.setMuted(false);
            }
        }

        if (zone.getHasMulticast() != NetspkEAamDefaultBool.DEFAULT) {
            if (zone.getHasMulticast() == NetspkEAamDefaultBool.TRUE) {
                result.setMulticast(true);
            } else if (zone.getHasMulticast() == NetspkEAamDefaultBool.FALSE) {
                result.setMulticast(false);
            }
        }

        if (zone.getSinkStats() != NetspkEAamDefaultBool.DEFAULT) {
            if (zone.getSinkStats() == NetspkEAamDefaultBool.TRUE) {
                result.setSinkStats(true);
            } else if (zone.getSinkStats() == NetspkEAamDefaultBool.FALSE) {
                result.setSinkStats(false);
            }
        }

        // Collectors.toSet drops duplicates, so sinks [4, 4, 9] become {"4", "9"} in no fixed
        // order. Both collections are read without a null check, so the zone must carry them.
        result.setSinkIds(zone.getSinkIds().stream().map(JsonTransformer::transformIdToPublic).collect(Collectors.toSet()));
        result.setContentZoneIds(zone.getContentZoneIds().stream().map(JsonTransformer::transformIdToPublic).collect(Collectors.toSet()));
        return result;
    }

    /**
     * Content-zone page: each entry goes through transformContZoneToPublic, with the input's
     * pageable and total kept.
     */
    public static Page<ContentZoneJson> transformContZonesPageToPublic(Page<ZoneJson> webapiPage) {
        if (webapiPage == null) {
            return null;
        }
        List<ContentZoneJson> resultList = webapiPage.get() == null ? null
                : webapiPage.getContent().stream()
                        .map(JsonTransformer::transformContZoneToPublic)
                        .collect(Collectors.toList());

        Page<ContentZoneJson> result = new PageImpl<>(resultList, webapiPage.getPageable(), webapiPage.getTotalElements());

        return result;
    }

    /**
     * A public content zone gets type, ID, name, the enabled flag and the linked physical zone
     * IDs. The parent, sink, multicast, muted and sink-statistics fields of the internal zone are
     * not copied.
     */
    public static ContentZoneJson transformContZoneToPublic(ZoneJson zone) {
        if (zone == null) {
            return null;
        }
        ContentZoneJson result = new ContentZoneJson();
        result.setType(zone.getType());
        result.setId(transformIdToPublic(zone.getId()));
        result.setName(zone.getName());

        // Tri-state rule: TRUE and FALSE map to Booleans, while DEFAULT or null leaves enabled
        // unset.
        if (zone.getEnabled() != NetspkEAamDefaultBool.DEFAULT) {
            if (zone.getEnabled() == NetspkEAamDefaultBool.TRUE) {
                result.setEnabled(true);
            } else if (zone.getEnabled() == NetspkEAamDefaultBool.FALSE) {
                result.setEnabled(false);
            }
        }
        // The physical zone IDs become a string set, so duplicates collapse and order is lost; the
        // collection must not be null.
        result.setPhysicalZoneIds(zone.getPhysicalZoneIds().stream().map(JsonTransformer::transformIdToPublic).collect(Collectors.toSet()));
        return result;
    }

    /**
     * Maps each zone-source entry and then writes the given zoneId into every result, because
     * transformZoneSourceToPublic sets no content zone of its own. zoneId is stored as passed,
     * with no ID validation. The page keeps the original pageable and total.
     */
    public static Page<SourceSelectionJson> transformZoneSourcesPageToPublic(Page<ZoneSourceJson> webapiPage, String zoneId) {
        if (webapiPage == null) {
            return null;
        }
        List<SourceSelectionJson> resultList = webapiPage.get() == null ? null
                : webapiPage.getContent().stream()
                        .map(JsonTransformer::transformZoneSourceToPublic)
                        .collect(Collectors.toList());
        resultList.stream().forEach(zs -> zs.setContentZoneId(zoneId));
        Page<SourceSelectionJson> result = new PageImpl<>(resultList, webapiPage.getPageable(), webapiPage.getTotalElements());

        return result;
    }

    /**
     * Converts the ID and source ID to strings and copies the priority group and queueable.
     * enabled and muted follow the tri-state rule, where DEFAULT or null leaves the Boolean unset.
     * The content zone ID is left for the caller to fill in.
     */
    public static SourceSelectionJson transformZoneSourceToPublic(ZoneSourceJson zoneSource) {
        if (zoneSource == null) {
            return null;
        }
        SourceSelectionJson result = new SourceSelectionJson();
        result.setId(transformIdToPublic(zoneSource.getId()));
        result.setSourceId(transformIdToPublic(zoneSource.getSourceId()));
        result.setPriorityGroup(zoneSource.getPriorityGroup());

        if (zoneSource.getEnabled() != NetspkEAamDefaultBool.DEFAULT) {
            if (zoneSource.getEnabled() == NetspkEAamDefaultBool.TRUE) {
                result.setEnabled(true);
            } else if (zoneSource.getEnabled() == NetspkEAamDefaultBool.FALSE) {
                result.setEnabled(false);
            }
        }
        if (zoneSource.getMuted() != NetspkEAamDefaultBool.DEFAULT) {
            if (zoneSource.getMuted() == NetspkEAamDefaultBool.TRUE) {
                result.setMuted(true);
            } else if (zoneSource.getMuted() == NetspkEAamDefaultBool.FALSE) {
                result.setMuted(false);
            }
        }
        result.setQueueable(zoneSource.getQueueable());

        return result;
    }

    /**
     * Only the sink ID is converted. inZone, output gain, stream and zones are passed through
     * unconverted.
     */
    public static AamDevSinkJson transformAamDevSinkToPublic(com.dortedex.aam.admin.api.json.AamDevSinkJson webapiAamDevSinkJson) {
        if (webapiAamDevSinkJson == null) {
            return null;
        }
        AamDevSinkJson result = new AamDevSinkJson();
        result.setId(transformIdToPublic(webapiAamDevSinkJson.getId()));
        result.setInZone(webapiAamDevSinkJson.isInZone());
        result.setOutputGain(webapiAamDevSinkJson.getOutputGain());
        result.setStream(webapiAamDevSinkJson.getStream());
        result.setZones(webapiAamDevSinkJson.getZones());

        return result;
    }

    /**
     * The public site gets ID, name and muted. muted is left unset when the internal value is
     * DEFAULT or null.
     */
    public static SiteJson transformSiteToPublic(com.dortedex.aam.admin.api.json.SiteJson webapiSiteJson) {
        if (webapiSiteJson == null) {
            return null;
        }
        SiteJson result = new SiteJson();
        result.setId(transformIdToPublic(webapiSiteJson.getId()));
        result.setName(webapiSiteJson.getName());
        if (webapiSiteJson.getMuted() != NetspkEAamDefaultBool.DEFAULT) {
            if (webapiSiteJson.getMuted() == NetspkEAamDefaultBool.TRUE) {
                result.setMuted(true);
            } else if (webapiSiteJson.getMuted() == NetspkEAamDefaultBool.FALSE) {
                result.setMuted(false);
            }
        }

        return result;
    }

    /**
     * Rebuilds an internal site and handles three cases for muted through isDirtyField. A field
     * reported dirty and null gives DEFAULT, and a dirty true or false gives TRUE or FALSE. A
     * field not reported dirty gives an internal null, which differs from DEFAULT.
     */
    public static com.dortedex.aam.admin.api.json.SiteJson transformSiteFromPublic(SiteJson publicSiteJson) {
        if (publicSiteJson == null) {
            return null;
        }
        com.dortedex.aam.admin.api.json.SiteJson result = new com.dortedex.aam.admin.api.json.SiteJson();
        result.setId(transformIdFromPublic(publicSiteJson.getId()));
        result.setName(publicSiteJson.getName());

        if (publicSiteJson.isDirtyField(SiteJson.Fields.muted)) {
            if (publicSiteJson.getMuted() == null) {
                result.setMuted(NetspkEAamDefaultBool.DEFAULT);
            } else {
                if (publicSiteJson.getMuted()) {
                    result.setMuted(NetspkEAamDefaultBool.TRUE);
                } else {
                    result.setMuted(NetspkEAamDefaultBool.FALSE);
                }
            }
        } else {
            // Internal null is a fourth state that none of the branches above produce, so an
            // explicitly nulled field and an untouched one stay distinguishable.
            result.setMuted(null);
        }

        return result;
    }

    /**
     * Combines the site ID, converted to a string, with the per-category volume map converted by
     * transformCategoryVolumeShortMapToPublic.
     */
    public static SiteVolumesJson transformSiteVolumeToPublic(com.dortedex.aam.admin.api.json.SiteVolumesJson webapiSiteVolumesJson) {
        if (webapiSiteVolumesJson == null) {
            return null;
        }

        SiteVolumesJson result = new SiteVolumesJson();
        result.setSiteId(transformIdToPublic(webapiSiteVolumesJson.getSiteId()));
        result.setVolumes(transformCategoryVolumeShortMapToPublic(webapiSiteVolumesJson.getVolumes()));

        return result;
    }

    /**
     * Copies the gain offset unchanged. muted becomes a Boolean only for TRUE or FALSE; DEFAULT or
     * null leaves it unset.
     */
    public static CategoryVolumeShortJson transformCategoryVolumeShortToPublic(
            com.dortedex.aam.admin.api.json.CategoryVolumeShortJson webapiCategoryVolumeShortJson) {
        if (webapiCategoryVolumeShortJson == null) {
            return null;
        }
        CategoryVolumeShortJson result = new CategoryVolumeShortJson();
        result.setGainOffset(webapiCategoryVolumeShortJson.getGainOffset());

        if (webapiCategoryVolumeShortJson.getMuted() != NetspkEAamDefaultBool.DEFAULT) {
            if (webapiCategoryVolumeShortJson.getMuted() == NetspkEAamDefaultBool.TRUE) {
                result.setMuted(true);
            } else if (webapiCategoryVolumeShortJson.getMuted() == NetspkEAamDefaultBool.FALSE) {
                result.setMuted(false);
            }
        }

        return result;
    }

    /**
     * Builds a new HashMap keyed by the same category constants and converts each value
     * separately, so a null value stays a null entry. The result's iteration order is that of
     * HashMap, not of the input map.
     */
    public static Map<NetspkEAamSourceCategory, CategoryVolumeShortJson> transformCategoryVolumeShortMapToPublic(
            Map<NetspkEAamSourceCategory, com.dortedex.aam.admin.api.json.CategoryVolumeShortJson> webapiMap) {
        if (webapiMap == null) {
            return null;
        }
        Map<NetspkEAamSourceCategory, CategoryVolumeShortJson> result = new HashMap<>();
        for (NetspkEAamSourceCategory category : webapiMap.keySet()) {
            result.put(category, transformCategoryVolumeShortToPublic(webapiMap.get(category)));
        }
        return result;
    }

    /**
     * Same dirty-field rule as transformSiteFromPublic: dirty and null gives DEFAULT, dirty true
     * or false gives TRUE or FALSE, and a field not reported dirty gives internal null. The gain
     * offset is copied as it is.
     */
    public static VolumeJson transformVolumeFromPublic(com.dortedex.aam.admin.publicapi.site.VolumeJson publicVolumeJson) {
        if (publicVolumeJson == null) {
            return null;
        }
        VolumeJson result = new VolumeJson();
        result.setGainOffset(publicVolumeJson.getGainOffset());

        if (publicVolumeJson.isDirtyField(com.dortedex.aam.admin.publicapi.site.VolumeJson.Fields.muted)) {
            if (publicVolumeJson.getMuted() == null) {
                result.setMuted(NetspkEAamDefaultBool.DEFAULT);
            } else {
                if (publicVolumeJson.getMuted()) {
                    result.setMuted(NetspkEAamDefaultBool.TRUE);
                } else {
                    result.setMuted(NetspkEAamDefaultBool.FALSE);
                }
            }
        } else {
            result.setMuted(null);
        }

        return result;
    }

    /**
     * Unlike the site and volume converters, this one does not look at dirty fields. A null
     * enabled or muted always becomes DEFAULT. The public contentZoneId is not copied into the
     * result.
     */
    public static ZoneSourceJson transformSourceSelectionFromPublic(SourceSelectionJson sourceSelection) {
        if (sourceSelection == null) {
            return null;
        }
        ZoneSourceJson result = new ZoneSourceJson();
        result.setId(transformIdFromPublic(sourceSelection.getId()));
        result.setSourceId(transformIdFromPublic(sourceSelection.getSourceId()));
        result.setPriorityGroup(sourceSelection.getPriorityGroup());

        if (sourceSelection.getEnabled() == null) {
            result.setEnabled(NetspkEAamDefaultBool.DEFAULT);
        } else {
            if (sourceSelection.getEnabled()) {
                result.setEnabled(NetspkEAamDefaultBool.TRUE);
            } else {
                result.setEnabled(NetspkEAamDefaultBool.FALSE);
            }
        }

        if (sourceSelection.getMuted() == null) {
            result.setMuted(NetspkEAamDefaultBool.DEFAULT);
        } else {
            if (sourceSelection.getMuted()) {
                result.setMuted(NetspkEAamDefaultBool.TRUE);
            } else {
                result.setMuted(NetspkEAamDefaultBool.FALSE);
            }
        }

        result.setQueueable(sourceSelection.getQueueable());

        return result;
    }

    /**
     * Internal IDs are Integers and public IDs are their decimal strings: 42 becomes "42" and null
     * stays null. transformIdFromPublic reverses this for every positive value.
     */
    public static String transformIdToPublic(Integer webapiId) {
        if (webapiId == null) {
            return null;
        }
        return webapiId.toString();
    }

    /**
     * Accepts only digit strings that start with 1 to 9: "42" gives 42, while "0", "007", "-1" and
     * " 42" fail the check, which is raised through throwExceptionIfFailed with HTTP 422. A string
     * that matches but exceeds Integer.MAX_VALUE, such as "3000000000", passes the pattern and
     * then makes Integer.parseInt throw NumberFormatException.
     */
    public static Integer transformIdFromPublic(String publicId) {
        if (publicId == null) {
            return null;
        }
        new Validator("ID").check(publicId.matches("[1-9][0-9]*"), "ID", "IDs must be numbers only not starting with 0.")
                .throwExceptionIfFailed(HttpStatus.UNPROCESSABLE_ENTITY);
        return Integer.parseInt(publicId);
    }

    /**
     * Builds zone-creation data from a public physical zone. physZone is used without a null
     * check, so it must not be null. Only type, parent zone ID, name and multicast are carried
     * over; sink and content-zone IDs, muted and sinkStats are not.
     */
    public static ZoneCreateData transformToPhysZoneCreateData(PhysZoneJson physZone) {
        ZoneCreateData data = new ZoneCreateData();
        data.setType(physZone.getType());
        data.setParentZoneId(physZone.getParentZoneId() == null ? null : transformIdFromPublic(physZone.getParentZoneId()));
        data.setName(physZone.getName());

        // hasMulticast is set only when multicast is reported dirty: null gives DEFAULT, and true
        // or false give TRUE or FALSE. Otherwise hasMulticast keeps whatever the new
        // ZoneCreateData starts with.
        if (physZone.isDirtyField(PhysZoneJson.Fields.multicast)) {
            if (physZone.getMulticast() == null) {
                data.setHasMulticast(NetspkEAamDefaultBool.DEFAULT);
            } else {
                if (physZone.getMulticast()) {
                    data.setHasMulticast(NetspkEAamDefaultBool.TRUE);
                } else {
                    data.setHasMulticast(NetspkEAamDefaultBool.FALSE);
                }
            }
        }
        return data;
    }

    /**
     * Content-zone creation takes only type and name; enabled and physical zone IDs are not
     * copied. contZone must not be null, since it is read directly.
     */
    public static ZoneCreateData transformToContZoneCreateData(ContentZoneJson contZone) {
        ZoneCreateData data = new ZoneCreateData();
        data.setType(contZone.getType());
        data.setName(contZone.getName());
        return data;
    }

    /**
     * User page: each user is mapped by transformSecUserToPublic, and the pageable and total
     * element count of the input are kept.
     */
    public static Page<com.dortedex.aam.admin.publicapi.secuser.SecUserJson> transformSecUserPageToPublic(Page<SecUserJson> webapiPage) {
        if (webapiPage == null) {
            return null;
        }
        List<com.dortedex.aam.admin.publicapi.secuser.SecUserJson> resultList = webapiPage.getContent() == null ? null
                : webapiPage.getContent().stream()
                        .map(JsonTransformer::transformSecUserToPublic)
                        .collect(Collectors.toList());
        Page<com.dortedex.aam.admin.publicapi.secuser.SecUserJson> result = new PageImpl<>(resultList, webapiPage.getPageable(),
                webapiPage.getTotalElements());

        return result;
    }

}
