/*
 * Manages audio sources (AamDevSource rows) for an admin API: it lists, reads, creates, updates,
 * patches and deletes them, and it handles their RTP payload types, playlist items, hardware
 * endpoint binds, gain, zone assignments and priorities. Each source has a type, and for most
 * types its propid points at a record kept for that type: an RTP source, a playlist, a net source,
 * a CCT user for paging, or an AamDevSourceInput for inputs. Conversion between JSON DTOs and
 * persistence entities goes through BiConsumer fields. getSource builds the full response: it
 * reads the base fields through DEV_SOURCE_TO_JSON, then reloads the part that depends on the
 * type. Write methods save the record for the type first, so that its id can become the source's
 * propid, and then save the source row.
 */
package com.dortedex.aam.admin.service;

import com.dortedex.aam.admin.api.json.AamAudioProfileJson;
import com.dortedex.aam.admin.api.json.BridgeJson;
import com.dortedex.aam.admin.api.json.DeviceJson;
import com.dortedex.aam.admin.api.json.GainJson;
import com.dortedex.aam.admin.api.json.HwEndpointJson;
import com.dortedex.aam.admin.api.json.InputJson;
import com.dortedex.aam.admin.api.json.MediaHwBindJson;
import com.dortedex.aam.admin.api.json.NetSourceJson;
import com.dortedex.aam.admin.api.json.PlaylistItemBitJson;
import com.dortedex.aam.admin.api.json.PlaylistItemJson;
import com.dortedex.aam.admin.api.json.PlaylistItemPackJson;
import com.dortedex.aam.admin.api.json.PlaylistJson;
import com.dortedex.aam.admin.api.json.RtpPayloadTypeJson;
import com.dortedex.aam.admin.api.json.SourceJson;
import com.dortedex.aam.admin.api.json.SourcePriorityGroup;
import com.dortedex.aam.admin.api.json.SourceTypeRtpJson;
import com.dortedex.aam.admin.api.json.SourceZoneJson;
import com.dortedex.aam.admin.api.json.SourceZonePriorityJson;
import com.dortedex.aam.admin.api.json.ZoneSourceGlobJson;
import com.dortedex.aam.admin.apiweb.v1.controller.sipport.VoipJson;
import com.dortedex.aam.admin.apiweb.v1.controller.source.AudioCodecEnum;
import com.dortedex.aam.admin.db.model.base.AamPlaylistItemBase;
import com.dortedex.aam.admin.db.model.base.AamPropBase;
import com.dortedex.aam.admin.db.model.base.AamPropSourceBase;
import com.dortedex.aam.admin.db.model.base.DbItfSchedulersBase;
import com.dortedex.aam.admin.db.model.sub.AamAudioProfile;
import com.dortedex.aam.admin.db.model.sub.AamCategory;
import com.dortedex.aam.admin.db.model.sub.AamDev;
import com.dortedex.aam.admin.db.model.sub.AamDevAccessoryControl;
import com.dortedex.aam.admin.db.model.sub.AamDevAll;
import com.dortedex.aam.admin.db.model.sub.AamDevSink;
import com.dortedex.aam.admin.db.model.sub.AamDevSource;
import com.dortedex.aam.admin.db.model.sub.AamDevSourceInput;
import com.dortedex.aam.admin.db.model.sub.AamLibraryItem;
import com.dortedex.aam.admin.db.model.sub.AamPlaylist;
import com.dortedex.aam.admin.db.model.sub.AamPlaylistItem;
import com.dortedex.aam.admin.db.model.sub.AamProp;
import com.dortedex.aam.admin.db.model.sub.AamPropSource;
import com.dortedex.aam.admin.db.model.sub.AamRtpSource;
import com.dortedex.aam.admin.db.model.sub.AamRtpSourcePt;
import com.dortedex.aam.admin.db.model.sub.AamZone;
import com.dortedex.aam.admin.db.model.sub.CctUsers;
import com.dortedex.aam.admin.db.model.sub.DbItfSchedulers;
import com.dortedex.aam.admin.db.model.sub.MediaHwEndpoint;
import com.dortedex.aam.admin.db.model.sub.MediaHwEndpointBind;
import com.dortedex.aam.admin.db.model.sub.MediaNetSource;
import com.dortedex.aam.admin.db.model.sub.MediaNetSourceEntry;
import com.dortedex.aam.admin.error.SourceExceptionCodes;
import com.dortedex.aam.admin.error.ZoneExceptionCodes;
import com.dortedex.aam.admin.mapper.ZoneSourceGlobMapper;
import com.dortedex.aam.admin.orm.dao.AamAudioProfileDao;
import com.dortedex.aam.admin.orm.dao.AamCategoryDao;
import com.dortedex.aam.admin.orm.dao.AamDevAccessoryControlDao;
import com.dortedex.aam.admin.orm.dao.AamDevAccessoryDao;
import com.dortedex.aam.admin.orm.dao.AamDevDao;
import com.dortedex.aam.admin.orm.dao.AamDevSinkDao;
import com.dortedex.aam.admin.orm.dao.AamDevSourceDao;
import com.dortedex.aam.admin.orm.dao.AamDevSourceInputDao;
import com.dortedex.aam.admin.orm.dao.AamDisDevDao;
import com.dortedex.aam.admin.orm.dao.AamLibraryItemDao;
import com.dortedex.aam.admin.orm.dao.AamPlaylistDao;
import com.dortedex.aam.admin.orm.dao.AamPlaylistItemDao;
import com.dortedex.aam.admin.orm.dao.AamPropDao;
import com.dortedex.aam.admin.orm.dao.AamPropSetDao;
import com.dortedex.aam.admin.orm.dao.AamPropSourceDao;
import com.dortedex.aam.admin.orm.dao.AamRtpSourceDao;
import com.dortedex.aam.admin.orm.dao.AamRtpSourcePtDao;
import com.dortedex.aam.admin.orm.dao.AamZoneDao;
import com.dortedex.aam.admin.orm.dao.DbItfSchedulersDao;
import com.dortedex.aam.admin.orm.dao.MediaHwEndpointBindDao;
import com.dortedex.aam.admin.orm.dao.MediaHwEndpointDao;
import com.dortedex.aam.admin.orm.dao.MediaNetSourceDao;
import com.dortedex.aam.admin.orm.dao.MediaNetSourceEntryDao;
import com.dortedex.aam.admin.orm.dao.NetAddrRangeDao;
import com.dortedex.aam.admin.orm.dao.telephony.CctRouterNumberDao;
import com.dortedex.aam.admin.orm.dao.telephony.CctUserDao;
import com.dortedex.aam.admin.orm.dao.telephony.MediaRtpInterfaceDao;
import com.dortedex.aam.admin.orm.dao.telephony.SipStackCfgDao;
import com.dortedex.aam.admin.service.dto.PriorityComputationResult;
import com.dortedex.aam.admin.service.telephony.CctUserService;
import com.dortedex.aam.admin.service.telephony.SipIntermediateService;
import com.dortedex.aam.admin.util.AamResultStatusUtil;
import com.dortedex.aam.admin.util.CollUtil;
import com.dortedex.aam.admin.util.ObjectFilter;
import com.dortedex.aam.admin.util.ObjectFilterFactory;
import com.dortedex.aam.admin.util.PortUtil;
import com.dortedex.aam.admin.util.SourceUtil;
import com.fasterxml.jackson.databind.ObjectMapper;

import cz.nn.common.spring.web.error.AxisErrorException;
import cz.nn.common.spring.web.error.ExceptionCodesUtils;
import cz.nn.common.spring.web.error.GeneralExceptionCodes;
import cz.nn.common.spring.web.error.Validate;
import cz.nn.common.spring.web.validation.Validator;
import cz.nn.netspeaker.common.gen.enums.MediaEHwEndpointBindType;
import cz.nn.netspeaker.common.gen.enums.NetspkEAamControlTargetType;
import cz.nn.netspeaker.common.gen.enums.NetspkEAamDevType;
import cz.nn.netspeaker.common.gen.enums.NetspkEAamInputType;
import cz.nn.netspeaker.common.gen.enums.NetspkEAamPropType;
import cz.nn.netspeaker.common.gen.enums.NetspkEAamSourceCategory;
import cz.nn.netspeaker.common.gen.enums.NetspkEAamSourceType;
import cz.nn.netspeaker.common.gen.enums.NetspkEAamZoneType;
import cz.nn.nnmapper.exception.SaveException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.json.JsonMergePatch;
import javax.json.JsonStructure;
import javax.json.JsonValue;

import lombok.extern.slf4j.Slf4j;

import org.springframework.context.annotation.Lazy;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.http.HttpStatus;
import org.springframework.retry.annotation.Backoff;
import org.springframework.retry.annotation.Retryable;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Isolation;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.Assert;
import org.springframework.util.MultiValueMap;
import org.springframework.web.server.ResponseStatusException;

import static com.dortedex.aam.admin.service.DeviceServiceImpl.CONV_DEV_TO_JSON;
import static cz.nn.common.spring.web.error.AxisErrorException.reportInvalidValue;
import static cz.nn.common.spring.web.error.ExceptionCodesUtils.prepareAxisErrorResponse;
import static cz.nn.netspeaker.common.gen.enums.NetspkEAamSourceType.HW_ENDPOINT;
import static cz.nn.netspeaker.common.gen.enums.NetspkEAamSourceType.INPUT;
import static cz.nn.netspeaker.common.gen.enums.NetspkEAamSourceType.NET_SOURCE;
import static cz.nn.netspeaker.common.gen.enums.NetspkEAamSourceType.PAGING;
import static cz.nn.netspeaker.common.gen.enums.NetspkEAamSourceType.PAGING_2WAY;
import static cz.nn.netspeaker.common.gen.enums.NetspkEAamSourceType.PLAYFILE;
import static cz.nn.netspeaker.common.gen.enums.NetspkEAamSourceType.PLAYLIST;
import static cz.nn.netspeaker.common.gen.enums.NetspkEAamSourceType.PLAYONESHOT;
import static cz.nn.netspeaker.common.gen.enums.NetspkEAamSourceType.PLAYSESSION;
import static cz.nn.netspeaker.common.gen.enums.NetspkEAamSourceType.RTP;
import static cz.nn.netspeaker.common.gen.enums.NetspkEAamSourceType.WEB;

@Service
@Slf4j
@Transactional(readOnly = true)
public class SourceServiceImpl implements SourceService {

    /**
     * Upper bound for a source gain. setGain accepts values up to and including this one, and
     * getGain reports it as maxGain.
     */
    private static final int MAX_GAIN = 99_000;

    /**
     * Lower bound for a source gain. setGain rejects anything below -99,000, and getGain reports
     * the value as minGain.
     */
    private static final int MIN_GAIN = -99_000;

    /**
     * Builds the filter used by getSourcesFiltered. The first map turns public filter keys into
     * the column aliases the DAO query uses, for example "source.name" into "ads.name". The second
     * map turns raw request values into database values for three keys: type names become enum
     * codes, and the bridge flag becomes a boolean. The map is wrapped as unmodifiable after it is
     * collected from the stream of pairs.
     */
    private static final ObjectFilterFactory filterFactory = new ObjectFilterFactory(Stream.of(
            new String[]{"source.device.name", "ad.name"},
            new String[]{"source.device.sink.zone.name", "az.name"},
            new String[]{"source.name", "ads.name"},
            new String[]{"source.device.mac", "ad.stringid"},
            new String[]{"source.device.ipAddress", "add.ipaddr"},
            new String[]{"source.device.type", "ad.type"},
            new String[]{"source.bridge.bridge", "adsi.bridge"},
            new String[]{"source.sourceType", "ads.type"}
    )
            .collect(Collectors.collectingAndThen(Collectors.toMap(s -> s[0], s -> s[1]),
                    Collections::unmodifiableMap)),
            Map.of(
                    "source.sourceType", input -> {
                        // The value is concatenated with "" before the lookup, so a null input
                        // becomes the string "null". Both that string and any unknown type name
                        // make valueOf throw IllegalArgumentException. For the bridge key,
                        // Boolean.parseBoolean yields true only for "true" in any letter case and
                        // false for everything else, "null" included.
                        NetspkEAamSourceType inputEnum = NetspkEAamSourceType.valueOf("" + input);
                        return inputEnum.getCode();
                    },
                    "source.device.type", input -> {
                        NetspkEAamDevType inputEnum = NetspkEAamDevType.valueOf("" + input);
                        return inputEnum.getCode();
                    },
                    "source.bridge.bridge", input -> Boolean.parseBoolean("" + input)
            ), List.of());

    private final AamDevSourceDao aamDevSourceDao;

    private final AamRtpSourceDao aamRtpSourceDao;

    private final AamRtpSourcePtDao aamRtpSourcePtDao;

    private final AamPlaylistDao aamPlaylistDao;

    private final AamPlaylistItemDao aamPlaylistItemDao;

    private final MediaNetSourceDao mediaNetSourceDao;

    private final MediaNetSourceEntryDao mediaNetSourceEntryDao;

    private final MediaHwEndpointDao mediaHwEndpointDao;

    /**
     * Used by SourceUtil.preparePaging when PAGING and PAGING_2WAY sources are created.
     */
    private final SipIntermediateService sipIntermediateService;

    /**
     * Updates the VoIP settings of the CCT user behind a paging source. updateSource calls it
     * after it has checked the phone number.
     */
    private final CctUserService cctUserService;

    private final SchedulerService schedulerService;

    private final AamAudioProfileDao aamAudioProfileDao;

    private final AamLibraryItemDao aamLibraryItemDao;

    private final CctUserDao cctUserDao;

    private final AamDevDao aamDevDao;

    private final AamDisDevDao aamDisDevDao;

    private final MediaHwEndpointBindDao mediaHwEndpointBindDao;

    private final CctRouterNumberDao cctRouterNumberDao;

    private final AamDevSourceInputDao aamDevSourceInputDao;

    private final AamCategoryDao aamCategoryDao;

    private final AamPropDao aamPropDao;

    private final AamPropSourceDao aamPropSourceDao;

    private final AamDevSinkDao aamDevSinkDao;

    private final DbItfSchedulersDao dbItfSchedulersDao;

    /**
     * Turns a priority group into a numeric priority. It also computes a priority between
     * neighbours and renumbers priorities when there is no room left between two values.
     */
    private final SourcePriorityGroupService sourcePriorityGroupService;

    /**
     * Converts SourceJson to and from JSON-P structures so that a merge patch can be applied in
     * applyMergeToSource.
     */
    private final ObjectMapper objectMapper;

    private final SipStackCfgDao sipStackCfgDao;

    private final MediaRtpInterfaceDao mediaRtpInterfaceDao;

    private final AamPropSetDao aamPropSetDao;

    private final AamDevAccessoryDao aamDevAccessoryDao;

    private final AamDevAccessoryControlDao aamDevAccessoryControlDao;

    private final AamZoneDao aamZoneDao;

    private final NetAddrRangeDao netAddrRangeDao;

    public SourceServiceImpl(AamDevSourceDao aamDevSourceDao, AamRtpSourceDao aamRtpSourceDao,
                             AamRtpSourcePtDao aamRtpSourcePtDao, AamPlaylistDao aamPlaylistDao,
                             AamPlaylistItemDao aamPlaylistItemDao, MediaNetSourceDao mediaNetSourceDao,
                             MediaNetSourceEntryDao mediaNetSourceEntryDao, MediaHwEndpointDao mediaHwEndpointDao,
                             SipIntermediateService sipIntermediateService, CctUserService cctUserService,
                             AamAudioProfileDao aamAudioProfileDao, AamLibraryItemDao aamLibraryItemDao,
                             CctUserDao cctUserDao, AamDevDao aamDevDao,
                             AamDisDevDao aamDisDevDao, MediaHwEndpointBindDao mediaHwEndpointBindDao,
                             CctRouterNumberDao cctRouterNumberDao, AamDevSourceInputDao aamDevSourceInputDao,
                             AamCategoryDao aamCategoryDao, AamPropDao aamPropDao,
                             AamPropSourceDao aamPropSourceDao, AamDevSinkDao aamDevSinkDao,
                             @Lazy SchedulerService schedulerService, DbItfSchedulersDao dbItfSchedulersDao, SourcePriorityGroupService sourcePriorityGroupService,
                             ObjectMapper objectMapper, SipStackCfgDao sipStackCfgDao,
                             MediaRtpInterfaceDao mediaRtpInterfaceDao, AamPropSetDao aamPropSetDao,
                             AamDevAccessoryDao aamDevAccessoryDao, AamDevAccessoryControlDao aamDevAccessoryControlDao,
                             NetAddrRangeDao netAddrRangeDao, AamZoneDao aamZoneDao) {
        this.aamDevSourceDao = aamDevSourceDao;
        this.aamRtpSourceDao = aamRtpSourceDao;
        this.aamRtpSourcePtDao = aamRtpSourcePtDao;
        this.aamPlaylistDao = aamPlaylistDao;
        this.aamPlaylistItemDao = aamPlaylistItemDao;
        this.mediaNetSourceDao = mediaNetSourceDao;
        this.mediaNetSourceEntryDao = mediaNetSourceEntryDao;
        this.mediaHwEndpointDao = mediaHwEndpointDao;
        this.sipIntermediateService = sipIntermediateService;
        this.cctUserService = cctUserService;
        this.schedulerService = schedulerService;
        this.aamAudioProfileDao = aamAudioProfileDao;
        this.aamLibraryItemDao = aamLibraryItemDao;
        this.cctUserDao = cctUserDao;
        this.aamDevDao = aamDevDao;
        this.aamDisDevDao = aamDisDevDao;
        this.mediaHwEndpointBindDao = mediaHwEndpointBindDao;
        this.cctRouterNumberDao = cctRouterNumberDao;
        this.aamDevSourceInputDao = aamDevSourceInputDao;
        this.aamCategoryDao = aamCategoryDao;
        this.aamPropDao = aamPropDao;
        this.aamPropSourceDao = aamPropSourceDao;
        this.aamDevSinkDao = aamDevSinkDao;
        this.sourcePriorityGroupService = sourcePriorityGroupService;
        this.dbItfSchedulersDao = dbItfSchedulersDao;
        this.objectMapper = objectMapper;
        this.sipStackCfgDao = sipStackCfgDao;
        this.mediaRtpInterfaceDao = mediaRtpInterfaceDao;
        this.aamPropSetDao = aamPropSetDao;
        this.aamDevAccessoryDao = aamDevAccessoryDao;
        this.aamDevAccessoryControlDao = aamDevAccessoryControlDao;
        this.aamZoneDao = aamZoneDao;
        this.netAddrRangeDao = netAddrRangeDao;
    }

    /**
     * Converts the device type names to their numeric codes, for example "X" becomes
     * NetspkEAamDevType.valueOf("X").getCode(). An unknown name throws IllegalArgumentException. A
     * null list is passed to the DAO as null. Every row on the page then goes through
     * DEV_SOURCE_TO_JSON_FUNC, which can run further DAO queries for each row, depending on the
     * source type.
     */
    @Override
    public Page<SourceJson> getSources(Pageable pageable, String query, List<NetspkEAamSourceType> sourceType,
                                       NetspkEAamSourceCategory category, Integer zoneId, Integer deviceZoneId, List<String> deviceTypes,
                                       Boolean isBridge) {
        List<Integer> deviceTypeInts = null;
        if (deviceTypes != null) {
            deviceTypeInts = deviceTypes.stream()
                    .map(deviceTypeStr -> NetspkEAamDevType.valueOf(deviceTypeStr).getCode())
                    .collect(Collectors.toList());
        }
        Page<AamDevSource> page = aamDevSourceDao.getAamDevSources(pageable, query, sourceType, category, zoneId,
                deviceZoneId, deviceTypeInts, isBridge);
        return page.map(DEV_SOURCE_TO_JSON_FUNC);
    }

    @Override
    public Page<SourceJson> getSourcesFiltered(MultiValueMap<String, String> allRequestParams, Pageable pageable) {
        // The filter is built only from request parameters whose keys appear in filterFactory's
        // key map. Values are converted by the converters for sourceType, device type and bridge
        // before the DAO query runs.
        ObjectFilter filter = filterFactory.extractFilter(allRequestParams, pageable);
        Page<AamDevSource> page = aamDevSourceDao.getAamDevSourcesFiltered(pageable, filter);
        return page.map(DEV_SOURCE_TO_JSON_FUNC);
    }

    /**
     * Fills the base fields through DEV_SOURCE_TO_JSON, then reloads the record for the type
     * through propid and sets the rtp, playlist, netSource, hwEndpoint, voip or bridge part again,
     * replacing what the converter put there. WEB sources add nothing. Any other type throws
     * IllegalArgumentException. createSource and mergeSource use this method to build their
     * responses.
     */
    @Override
    public SourceJson getSource(Integer streamId) {
        AamDevSource aamDevSource = aamDevSourceDao.getAamDevSource(streamId);
        SourceJson streamJsonResponse = new SourceJson();
        DEV_SOURCE_TO_JSON.accept(aamDevSource, streamJsonResponse);
        if (aamDevSource.getTypeEnum() == RTP) {
            AamRtpSource aamRtpSource = aamRtpSourceDao.getAamRtpSource(aamDevSource.getPropid());

            SourceTypeRtpJson rtpJson = new SourceTypeRtpJson();
            RTP_SOURCE_TO_JSON.accept(aamRtpSource, rtpJson);
            streamJsonResponse.setRtp(rtpJson);

        } else if (aamDevSource.getTypeEnum() == PLAYLIST ||
                aamDevSource.getTypeEnum() == PLAYFILE ||
                aamDevSource.getTypeEnum() == PLAYSESSION ||
                aamDevSource.getTypeEnum() == PLAYONESHOT) {
            AamPlaylist playlist = aamPlaylistDao.getPlaylist(aamDevSource.getPropid());

            PlaylistJson playlistJson = new PlaylistJson();
            PLAYLIST_PERS_TO_JSON.accept(playlist, playlistJson);
            streamJsonResponse.setPlaylist(playlistJson);

        } else if (aamDevSource.getTypeEnum() == NET_SOURCE) {
            MediaNetSource mediaNetSource = mediaNetSourceDao.getNetSource(aamDevSource.getPropid());
            NetSourceJson netSourceJson = new NetSourceJson();
            NETSOURCE_PERS_TO_JSON.accept(mediaNetSource, netSourceJson);
            streamJsonResponse.setNetSource(netSourceJson);

            // The entries for a net source are keyed by the net source id, which is the source's
            // propid.
            List<MediaNetSourceEntry> entries = mediaNetSourceEntryDao.loadBySourceId(aamDevSource.getPropid());
            // played is true when at least one entry exists. The bitrate comes from the last entry
            // in the order the DAO returns them: with three entries, the value is taken from index
            // 2.
            netSourceJson.setPlayed(entries.size() > 0);
            if (entries.size() > 0) {
                netSourceJson.setBitrate(entries.get(entries.size() - 1).getBitrate());
            }
        } else if (aamDevSource.getTypeEnum() == HW_ENDPOINT) {
            // Binds are looked up by the source id itself, not by propid, because addHws and
            // addMediaHw store the source id as the bind's objectid.
            List<MediaHwEndpointBind> binds = mediaHwEndpointBindDao.getBinds(streamId);
            List<MediaHwBindJson> mediaHwBindJsons = CollUtil.convertList(binds, SOURCE_MEDIA_BIND_TO_JSON,
                    MediaHwBindJson.class);
            HwEndpointJson hwEndpoint = new HwEndpointJson();
            hwEndpoint.setHws(mediaHwBindJsons);
            streamJsonResponse.setHwEndpoint(hwEndpoint);

        } else if (aamDevSource.getTypeEnum() == PAGING) {
            // For PAGING the propid is the id of a CCT user, and that user's internal number is
            // returned as the phone number.
            CctUsers cctUser = cctUserDao.loadById(aamDevSource.getPropid());
            VoipJson voipJson = new VoipJson();
            voipJson.setPhoneNumber(cctUser.getInternalnumber());
            streamJsonResponse.setVoip(voipJson);

        } else if (aamDevSource.getTypeEnum() == PAGING_2WAY) {
            CctUsers cctUser = cctUserDao.loadById(aamDevSource.getPropid());
            VoipJson voipJson = new VoipJson();
            voipJson.setPhoneNumber(cctUser.getInternalnumber());
            // monitorid holds the id of the source used as the speaker microphone. It is turned
            // into a string because VoipJson carries speakerMicSrcId as text, and createSource and
            // updateSource parse it back with Integer.valueOf.
            voipJson.setSpeakerMicSrcId(aamDevSource.getMonitorid().toString());
            streamJsonResponse.setVoip(voipJson);

        } else if (aamDevSource.getTypeEnum() == INPUT) {
            // The bridge settings come from the AamDevSourceInput linked to the source, so an
            // INPUT source must have that relation loaded.
            BridgeJson bridge = bridgeToJson(aamDevSource);
            List<InputJson> inputJsonList = new ArrayList<>();
            // The inputs offered depend on the device type. The type is read from the device that
            // DEV_SOURCE_TO_JSON placed on the response, and the converter fills that device only
            // when the source has a devid. A null list from the DAO becomes an empty list.
            List<NetspkEAamInputType> inputList = aamDevSourceDao.getInputs(
                    streamJsonResponse.getDevice().getType());
            if (inputList != null) {
                inputJsonList = inputList.stream().map(i -> {
                    InputJson inputJson = new InputJson();
                    inputJson.setName(i);
                    inputJson.setMicPowerAvailable(aamDevSourceDao.getAvailablePower(i));
                    return inputJson;
                }).collect(Collectors.toList());
            } else {
                inputJsonList = List.of();
            }
            bridge.setInputs(inputJsonList);
            streamJsonResponse.setBridge(bridge);

        } else if (aamDevSource.getTypeEnum() == WEB) {
            //noop
        } else {
            throw new IllegalArgumentException("SourceType " + aamDevSource.getTypeEnum() + " is not supported");
        }
        return streamJsonResponse;
    }

    /**
     * Copies the audio profile id from the source itself. Input type, gain, mic power, bridge
     * flag, mode and echo canceller come from its AamDevSourceInput. It is the inverse of
     * bridgeFromJson, except that the list of available inputs is filled in by the callers.
     */
    private static BridgeJson bridgeToJson(AamDevSource aamDevSource) {
        BridgeJson bridge = new BridgeJson();
        bridge.setAudioProfile(aamDevSource.getAudioprofileid());
        bridge.setInputType(aamDevSource.getAamDevSourceInput().getTypeEnum());
        bridge.setInputGain(aamDevSource.getAamDevSourceInput().getGain());
        bridge.setMicPower(aamDevSource.getAamDevSourceInput().getMicpower());
        bridge.setBridge(aamDevSource.getAamDevSourceInput().getBridge());
        bridge.setMode(aamDevSource.getAamDevSourceInput().getModeEnum());
        bridge.setEchoCanceler(aamDevSource.getAamDevSourceInput().getEchocanceler());
        return bridge;
    }

    /**
     * Maps one hardware bind to JSON. The endpoint and node names are read through the bind's
     * MediaHwEndpoint and DbItfInstances relations, so both must be loaded.
     */
    BiConsumer<MediaHwEndpointBind, MediaHwBindJson> SOURCE_MEDIA_BIND_TO_JSON = (bind, mediaHwBindJson) -> {
        mediaHwBindJson.setMediaHwId(bind.getEndpointid());
        mediaHwBindJson.setNodeId(bind.getNodeid());
        mediaHwBindJson.setMediaHwName(bind.getMediaHwEndpoint().getName());
        mediaHwBindJson.setNodeName(bind.getDbItfInstances().getName());
    };

    /**
     * Removes the rows that point at the source before removing the source itself: first its
     * hardware endpoint binds, then any accessory controls whose target is this source (type
     * DEV_SOURCE).
     */
    @Override
    @Transactional(isolation = Isolation.REPEATABLE_READ)
    @Retryable(value = SaveException.class, maxAttemptsExpression = "${spring.datasource.retry.maxattempts}",
            backoff = @Backoff(delayExpression = "${spring.datasource.retry.delayms}"), listeners = "retryLogger")
    public void deleteSource(Integer sourceId) {
        // fails when the source does not exist
        aamDevSourceDao.getAamDevSource(sourceId);
        mediaHwEndpointBindDao.removeBinds(sourceId);
        aamDevAccessoryControlDao.deleteByTarget(NetspkEAamControlTargetType.DEV_SOURCE.getCode(), sourceId);
        aamDevSourceDao.deleteAamDevSource(sourceId);
    }

    /**
     * Validates the request, loads the stored source and rejects any change of type. It copies the
     * common fields, then applies the changes for the source's type. INPUT sources get a fresh
     * AamDevSourceInput that takes over the id of the input row already stored. RTP, playlist, net
     * source, hardware endpoint and paging records are loaded through propid or the source id and
     * saved again. mergeSource calls this method internally.
     */
    @Override
    @Transactional(isolation = Isolation.REPEATABLE_READ)
    @Retryable(value = SaveException.class, maxAttemptsExpression = "${spring.datasource.retry.maxattempts}",
            backoff = @Backoff(delayExpression = "${spring.datasource.retry.delayms}"), listeners = "retryLogger")
    public void updateSource(Integer streamId, SourceJson streamJson) {
        validateType(streamJson);
        AamDevSource aamDevSource = aamDevSourceDao.getAamDevSource(streamId);
        // The stored type decides which record propid points at, so a request carrying another
        // type is refused before anything is written.
        if (aamDevSource.getTypeEnum() != streamJson.getSourceType()) {
            throw new IllegalArgumentException("Unable to change source type by update");
        }
        // Copies name, enable flag, gain offset, type and, when given, the category. The propid
        // and the relations are left as they are.
        SOURCE_JSON_TO_PERS.accept(streamJson, aamDevSource);
        if (streamJson.getSourceType() == INPUT) {
            BridgeJson bridge = streamJson.getBridge();
            Validate.notNull(bridge, "bridge");
            // bridgeFromJson replaces the source's input with a new object that has no id. The id
            // is restored further down, before the input is updated.
            bridgeFromJson(bridge, aamDevSource);
            // Mic power is checked against the chosen input type. A failed check throws with
            // status 422 (UNPROCESSABLE_ENTITY) before anything is saved.
            new Validator("Mic Power validation")
                    .check(aamDevSourceDao.checkCorrectPowerOption(bridge.getMicPower(), bridge.getInputType()),
                            "micPower",
                            "micPower can not set to TRUE for {}.",
                            bridge.getInputType())
                    .throwExceptionIfFailed(HttpStatus.UNPROCESSABLE_ENTITY);

            // A throwaway JSON is built only to obtain the device type through DEV_SOURCE_TO_JSON,
            // which needs the device lookup that the converter performs.
            SourceJson streamJsonResponse = new SourceJson();
            DEV_SOURCE_TO_JSON.accept(aamDevSource, streamJsonResponse);
            new Validator("Input type validation")
                    .check(aamDevSourceDao.checkCorrectInputType(
                                    streamJsonResponse.getDevice().getType(), bridge.getInputType()),
                            "inputType",
                            "{} is not available on current device",
                            bridge.getInputType())
                    .throwExceptionIfFailed(HttpStatus.UNPROCESSABLE_ENTITY);

            // Runs only when the bridge flag is explicitly false; a null flag skips it. Every
            // scheduler attached to each of the source's prop sources is deleted one by one
            // through schedulerService. After that, all of those prop sources are removed from
            // their prop sets in one call.
            if (Boolean.FALSE.equals(streamJson.getBridge().getBridge())) {
                List<AamPropSource> aamPropSourceList = aamPropSourceDao.findByDevSource(streamId);
                List<Integer> propSourceIds = aamPropSourceList.stream()
                        .map(AamPropSourceBase::getId).toList();
                for (Integer propSourceId : propSourceIds) {
                    List<DbItfSchedulers> schedulers = dbItfSchedulersDao.loadByPropSourceId(propSourceId);
                    schedulers.stream().map(DbItfSchedulersBase::getId)
                            .forEach(schedulerService::deleteScheduler);
                }
                aamPropSetDao.removePropSetSources(propSourceIds);
            }
        }
        // For INPUT sources the new input object has a null id. It is given the propid of the
        // stored source and updated in place, and propid is set to that same id, so the source
        // keeps pointing at the same input row.
        if (aamDevSource.getAamDevSourceInput() != null) {
            if (aamDevSource.getAamDevSourceInput().getId() == null) {
                aamDevSource.getAamDevSourceInput().setId(aamDevSourceDao.getAamDevSource(streamId).getPropid());
            }
            aamDevSourceInputDao.update(aamDevSource.getAamDevSourceInput());
            aamDevSource.setPropid(aamDevSource.getAamDevSourceInput().getId());
        }
        aamDevSourceDao.saveAamDevSource(aamDevSource);
        if (streamJson.getSourceType() == RTP) {
            // The listening port from the request is passed through PortUtil with the configured
            // address ranges before the RTP record is updated. No occupancy check like the one in
            // createSource is made here.
            Integer udpSourcePort =
                    PortUtil.getValidRTPPort(streamJson.getRtp().getListeningPort(), netAddrRangeDao);
            AamRtpSource aamRtpSource = aamRtpSourceDao.getAamRtpSource(aamDevSource.getPropid());

            // RTP_JSON_TO_PERS writes the raw listening port. The next line replaces it with the
            // value that PortUtil returns.
            RTP_JSON_TO_PERS.accept(streamJson.getRtp(), aamRtpSource);
            aamRtpSource.setPort(PortUtil.getValidRTPPort(udpSourcePort, netAddrRangeDao));
            // Latency is optional. When present it must lie between 0 and 10000 inclusive: 10000
            // is stored as holduptime, while -1 or 10001 are rejected under "rtp.latency". On
            // update this applies to every category, while createSource applies it only to PAGING.
            if (streamJson.getRtp().getLatency() != null) {
                if (streamJson.getRtp().getLatency() < 0 || streamJson.getRtp().getLatency() > 10000) {
                    throw reportInvalidValue("rtp.latency", "Value must be between 0 and 10000.");
                }
                aamRtpSource.setHolduptime(streamJson.getRtp().getLatency());
            }
            aamRtpSourceDao.saveAamRtpSource(aamRtpSource);
            // Replaces the whole payload type list: existing rows for this RTP source are deleted
            // and rebuilt from the request.
            updateRtpPayload(streamJson.getRtp(), aamRtpSource.getId());

        } else if (streamJson.getSourceType() == PLAYLIST) {
            AamPlaylist aamPlaylist = aamPlaylistDao.getPlaylist(aamDevSource.getPropid());
            // The playlist's items are replaced only when the request carries an items list. A
            // null list leaves the stored items alone.
            JSON_TO_PLAYLIST_PERS.accept(streamJson.getPlaylist(), aamPlaylist);
            aamPlaylistDao.saveShallow(aamPlaylist);
        } else if (streamJson.getSourceType() == NET_SOURCE) {
            MediaNetSource mediaNetSource = mediaNetSourceDao.getNetSource(aamDevSource.getPropid());
            JSON_TO_NETSOURCE_PERS.accept(streamJson.getNetSource(), mediaNetSource);
            mediaNetSourceDao.save(mediaNetSource);
        } else if (streamJson.getSourceType() == HW_ENDPOINT) {
            // The hardware endpoint part and its hws list must be present in the request, because
            // validateType does not check them.
            HwEndpointJson hwEndpoint = streamJson.getHwEndpoint();
            List<MediaHwBindJson> hws = hwEndpoint.getHws();
            // All binds of the source are removed and then recreated from the request, so the list
            // sent becomes the complete new set.
            mediaHwEndpointBindDao.removeBinds(aamDevSource.getId());
            addHws(aamDevSource.getId(), hws);
        } else if (aamDevSource.getTypeEnum() == PAGING || aamDevSource.getTypeEnum() == PAGING_2WAY) {
            // The phone number must be non-empty and look like a phone number. SourceUtil then
            // checks that it is unique, passing this source's propid (the CCT user id).
            Validate.notEmpty(streamJson.getVoip().getPhoneNumber(), "phoneNumber");
            Validate.mustBePhoneNumber(streamJson.getVoip().getPhoneNumber(), "phoneNumber");
            SourceUtil.validateUniquePhoneNumber(streamJson.getVoip().getPhoneNumber(),
                    aamDevSource.getPropid(), cctRouterNumberDao);
            // The speaker microphone part runs only when speakerMicSrcId is sent. monitorid is
            // updated and the source is saved a second time. The sink of the monitor source's
            // device is found, and a DEV_SINK prop is created for that sink if it has none.
            if (streamJson.getVoip() != null && streamJson.getVoip().getSpeakerMicSrcId() != null) {
                aamDevSource.setMonitorid(Integer.valueOf(streamJson.getVoip().getSpeakerMicSrcId()));
                aamDevSourceDao.saveAamDevSource(aamDevSource);
                AamDevSource monitorAamDevSource = aamDevSourceDao.getAamDevSource(
                        Integer.valueOf(streamJson.getVoip().getSpeakerMicSrcId()));

                AamDevSink aamDevSink = aamDevSinkDao.getByDevId(monitorAamDevSource.getDevid());
                AamProp aamProp = aamPropDao.findByObjectIdAndObjectType(aamDevSink.getId(),
                        NetspkEAamPropType.DEV_SINK.getCode()).orElse(null);
                if (aamProp == null) {
                    aamProp = new AamProp();
                    aamProp.setObjecttypeEnum(NetspkEAamPropType.DEV_SINK);
                    aamProp.setObjectid(aamDevSink.getId());
                    aamPropDao.saveAamProp(aamProp);
                }

                //Set priority
                List<AamPropSource> aamPropSources = aamPropSourceDao.findByDevSource(streamJson.getId());
                // A source with no prop source gets no priority change. More than one prop source
                // is reported as AXIS_AAM_MANY_PROP_SOURCES with status 500.
                if (!aamPropSources.isEmpty()) {
                    if (aamPropSources.size() > 1) {
                        throw new AxisErrorException(prepareAxisErrorResponse(
                                SourceExceptionCodes.AXIS_AAM_MANY_PROP_SOURCES,
                                HttpStatus.INTERNAL_SERVER_ERROR.value(),
                                streamJson.getId()));
                    }

                    AamPropSource aamPropSource = aamPropSources.get(0);
                    // When the prop source belongs to another prop, the old row is deleted and
                    // saved again as a copy pointing at the monitor sink's prop. clonePropSource
                    // leaves the id unset, so the save below creates a new row.
                    if (aamPropSource.getPropid() != null
                            && aamPropSource.getPropid().intValue() != aamProp.getId().intValue()) {
                        aamPropSourceDao.delete(aamPropSource.getId().intValue());
                        aamPropSource = clonePropSource(aamPropSource);
                        aamPropSource.setPropid(aamProp.getId());
                    }

                    // The priority is recomputed only when a priority group is sent. It always
                    // uses the PAGING category, whatever the category of the source.
                    if (streamJson.getPriorityGroup() != null) {
                        int newPriority = sourcePriorityGroupService.newPriority(streamJson.getPriorityGroup(),
                                NetspkEAamSourceCategory.PAGING);
                        aamPropSource.setPriority(newPriority);
                    }

                    aamPropSourceDao.saveAamPropSource(aamPropSource);
                }
            }
            // Updates the CCT user whose id is the source's propid with the VoIP data from the
            // request.
            cctUserService.updateVoipByUserId(aamDevSource.getPropid(), streamJson.getVoip());
        } else if (streamJson.getSourceType() == INPUT) {
            //noop
        } else {
            throw new IllegalArgumentException("SourceType " + streamJson.getSourceType() + " is not supported");
        }
    }

    /**
     * Builds a new AamPropSource and copies prop, volume, priority, source, prop entity, accessory
     * controls, source id, uuid, and the enable and mute flags in both their raw and enum forms.
     * The id is not copied, so saving the copy inserts a new row.
     */
    private AamPropSource clonePropSource(AamPropSource originalAamPropSource) {
        AamPropSource result = new AamPropSource();
        result.setPropid(originalAamPropSource.getPropid());
        result.setVolume(originalAamPropSource.getVolume());
        result.setPriority(originalAamPropSource.getPriority());
        result.setSource(originalAamPropSource.getSource());
        result.setAamProp(originalAamPropSource.getAamProp());
        result.setAamDevAccessoryControls(originalAamPropSource.getAamDevAccessoryControls());
        result.setSourceid(originalAamPropSource.getSourceid());
        result.setUuid(originalAamPropSource.getUuid());
        result.setEnableEnum(originalAamPropSource.getEnableEnum());
        result.setEnable(originalAamPropSource.getEnable());
        result.setMuteEnum(originalAamPropSource.getMuteEnum());
        result.setMute(originalAamPropSource.getMute());
        return result;
    }

    /**
     * Validates the request and requires a null id and a name. It creates and saves the record for
     * the source's type first, so that its generated id can be stored as propid. It then copies
     * the common fields, saves the input row for INPUT sources, and saves the source. For
     * PAGING_2WAY it links the source to the sink of the monitor device. For HW_ENDPOINT it adds
     * binds. The response is read back through getSource.
     */
    @Override
    @Transactional(isolation = Isolation.REPEATABLE_READ)
    @Retryable(value = SaveException.class, maxAttemptsExpression = "${spring.datasource.retry.maxattempts}",
            backoff = @Backoff(delayExpression = "${spring.datasource.retry.delayms}"), listeners = "retryLogger")
    public SourceJson createSource(SourceJson streamJson) {
        validateType(streamJson);
        // Spring's Assert.isNull throws IllegalArgumentException with this message when the client
        // sends an id.
        Assert.isNull(streamJson.getId(), "Id must be null when creating source");
        Validate.notNull(streamJson.getName(), "name");

        AamDevSource aamDevSource = new AamDevSource();
        if (streamJson.getSourceType() == RTP) {
            // The listening port is unboxed to int for isPortUsed, so it must be present.
            // Occupancy is checked on the raw requested port, before PortUtil adjusts it.
            Integer udpSourcePort = streamJson.getRtp().getListeningPort();

            if (isPortUsed(udpSourcePort)) {
                throw reportInvalidValue("rtp.listeningPort",
                        "Port occupied by other RTP source or by SIP settings");
            }
            AamRtpSource aamRtpSource = new AamRtpSource();
            RTP_JSON_TO_PERS.accept(streamJson.getRtp(), aamRtpSource);
            aamRtpSource.setPort(PortUtil.getValidRTPPort(udpSourcePort, netAddrRangeDao));
            // Only sources in the PAGING category get the ad flag and a latency. For other
            // categories any latency in the request is ignored on create.
            if (streamJson.getCategory() == NetspkEAamSourceCategory.PAGING) {
                aamRtpSource.setAd(Boolean.TRUE);
            }
            // Latency is accepted from 0 to 10000 inclusive and stored as holduptime. For example,
            // 250 is stored, while 10001 raises an invalid-value error for "rtp.latency".
            if (streamJson.getCategory() == NetspkEAamSourceCategory.PAGING && streamJson.getRtp().getLatency() != null) {
                if (streamJson.getRtp().getLatency() < 0 || streamJson.getRtp().getLatency() > 10000) {
                    throw reportInvalidValue("rtp.latency", "Value must be between 0 and 10000.");
                }
                aamRtpSource.setHolduptime(streamJson.getRtp().getLatency());
            }
            // The saved entity is kept so that its generated id can become the source's propid and
            // the key of the payload type rows.
            aamRtpSource = aamRtpSourceDao.saveAamRtpSource(aamRtpSource);
            aamDevSource.setPropid(aamRtpSource.getId());
            updateRtpPayload(streamJson.getRtp(), aamRtpSource.getId());
        } else if (streamJson.getSourceType() == PLAYLIST) {
            // Every playlist item sent on create must carry a fileId; the first item without one
            // fails the request before anything is saved.
            if (streamJson.getPlaylist().getItems() != null) {
                streamJson.getPlaylist().getItems().forEach(this::validatePlaylistItem);
            }
            AamPlaylist aamPlaylist = new AamPlaylist();
            JSON_TO_PLAYLIST_PERS.accept(streamJson.getPlaylist(), aamPlaylist);
            // Items get sequence numbers 1, 51, 101 and so on from JSON_TO_PLAYLIST_PERS before
            // the playlist is saved. The saved playlist's id is then used as propid.
            aamPlaylistDao.save(aamPlaylist);

            aamDevSource.setPropid(aamPlaylist.getId());
        } else if (streamJson.getSourceType() == NET_SOURCE) {
            MediaNetSource mediaNetSource = new MediaNetSource();
            JSON_TO_NETSOURCE_PERS.accept(streamJson.getNetSource(), mediaNetSource);
            mediaNetSourceDao.save(mediaNetSource);
            aamDevSource.setPropid(mediaNetSource.getId());
        } else if (streamJson.getSourceType() == HW_ENDPOINT) {
            // nothing to do here
        } else if (streamJson.getSourceType() == PAGING) {
            SourceUtil.preparePaging(streamJson, aamDevSource, sipIntermediateService, cctRouterNumberDao);
        } else if (streamJson.getSourceType() == PAGING_2WAY) {
            SourceUtil.preparePaging(streamJson, aamDevSource, sipIntermediateService, cctRouterNumberDao);

            // speakerMicSrcId must be non-empty and is parsed with Integer.valueOf, so a value
            // that is not a number fails with NumberFormatException.
            Validate.notEmpty(streamJson.getVoip().getSpeakerMicSrcId(), "speakerMicSrcId");
            aamDevSource.setMonitorid(streamJson.getVoip().getSpeakerMicSrcId() == null ? null :
                    Integer.valueOf(streamJson.getVoip().getSpeakerMicSrcId()));
        } else if (streamJson.getSourceType() == INPUT) {
            // INPUT sources go through the same bridge mapping and the same mic power and input
            // type checks as in updateSource. Here the input row is new and gets its id when it is
            // saved below.
            BridgeJson bridge = streamJson.getBridge();
            Validate.notNull(bridge, "bridge");
            bridgeFromJson(bridge, aamDevSource);
            new Validator("Mic Power validation")
                    .check(aamDevSourceDao.checkCorrectPowerOption(bridge.getMicPower(), bridge.getInputType()),
                            "micPower",
                            "micPower can not set to TRUE for {}.",
                            bridge.getInputType())
                    .throwExceptionIfFailed(HttpStatus.UNPROCESSABLE_ENTITY);

            SourceJson streamJsonResponse = new SourceJson();
            DEV_SOURCE_TO_JSON.accept(aamDevSource, streamJsonResponse);
            new Validator("Input type validation")
                    .check(aamDevSourceDao.checkCorrectInputType(
                                    streamJsonResponse.getDevice().getType(), bridge.getInputType()),
                            "inputType",
                            "{} is not available on current device",
                            bridge.getInputType())
                    .throwExceptionIfFailed(HttpStatus.UNPROCESSABLE_ENTITY);
        } else {
            throw new IllegalArgumentException("SourceType " + streamJson.getSourceType() + " is not supported");
        }
        // The common fields are applied after the block for the type. This fills in the name and
        // the category before the source row is saved.
        SOURCE_JSON_TO_PERS.accept(streamJson, aamDevSource);
        // Only INPUT sources have an input object at this point. It is saved first, and its id
        // becomes propid in place of any value set above.
        if (aamDevSource.getAamDevSourceInput() != null) {
            aamDevSourceInputDao.save(aamDevSource.getAamDevSourceInput());
            aamDevSource.setPropid(aamDevSource.getAamDevSourceInput().getId());
        }
        // The result of the save is kept because its generated id is needed for the prop source
        // link, the hardware binds and the final read.
        aamDevSource = aamDevSourceDao.saveAamDevSource(aamDevSource);

        // For PAGING_2WAY, the source is linked to the first sink of the device that owns the
        // monitor source. A DEV_SINK prop is created for that sink if missing. A prop source
        // carrying the priority for the requested group in the PAGING category is added unless one
        // already exists for this source and prop. A device without sinks gets no link.
        if (streamJson.getVoip() != null
                && streamJson.getVoip().getSpeakerMicSrcId() != null
                && streamJson.getSourceType() == PAGING_2WAY) {

            Integer devId = aamDevSourceDao.getAamDevSource(
                            Integer.valueOf(streamJson.getVoip().getSpeakerMicSrcId()))
                    .getDevid();
            AamDev aamDev = aamDevDao.getDeviceAndSinks(devId);
            if (aamDev != null && aamDev.getDevSinks() != null && !aamDev.getDevSinks().isEmpty()) {
                // The first sink in the list the DAO returns is used.
                Integer sinkId = aamDev.getDevSinks().get(0).getId();

                AamProp aamProp = aamPropDao.findByObjectIdAndObjectType(sinkId,
                        NetspkEAamPropType.DEV_SINK.getCode()).orElse(null);
                if (aamProp == null) {
                    aamProp = new AamProp();
                    aamProp.setObjecttypeEnum(NetspkEAamPropType.DEV_SINK);
                    aamProp.setObjectid(sinkId);
                    aamPropDao.saveAamProp(aamProp);
                }

                List<AamPropSource> foundAamPropSources = aamPropSourceDao
                        .findByDevSourceAndProp(aamDevSource.getId(), aamProp.getId());
                if (foundAamPropSources == null || foundAamPropSources.isEmpty()) {
                    AamPropSource aamPropSource = new AamPropSource();
                    aamPropSource.setSourceid(aamDevSource.getId());
                    aamPropSource.setPropid(aamProp.getId());
                    int newPriority = sourcePriorityGroupService
                            .newPriority(streamJson.getPriorityGroup(), NetspkEAamSourceCategory.PAGING);
                    aamPropSource.setPriority(newPriority);
                    aamPropSourceDao.saveAamPropSource(aamPropSource);
                }
            }
        }

        // Binds are added only when the request includes the hardware endpoint part; a HW_ENDPOINT
        // source can be created without any.
        if (streamJson.getSourceType() == HW_ENDPOINT && streamJson.getHwEndpoint() != null) {
            HwEndpointJson hwEndpoint = streamJson.getHwEndpoint();
            List<MediaHwBindJson> hws = hwEndpoint.getHws();
            addHws(aamDevSource.getId(), hws);
        }
        // The response is reloaded from storage, so generated ids and related data are reported as
        // they were saved, not echoed from the request.
        return getSource(aamDevSource.getId());
    }

    /**
     * The only rule applied to a playlist item on create is that fileId is present.
     */
    private void validatePlaylistItem(PlaylistItemJson item) {
        Validate.notNull(item.getFileId(), "fileId");
    }

    /**
     * Each entry becomes one bind row that stores the source id as objectid, with object type
     * AAM_DEV_SOURCE and the endpoint and node ids taken from the request. This method does not
     * check for duplicate endpoints. The list must not be null.
     */
    private void addHws(Integer sourceId, List<MediaHwBindJson> hws) {
        for (MediaHwBindJson end : hws) {
            MediaHwEndpointBind mediaHwEndpointBind = new MediaHwEndpointBind();
            mediaHwEndpointBind.setEndpointid(end.getMediaHwId());
            mediaHwEndpointBind.setNodeid(end.getNodeId());
            mediaHwEndpointBind.setObjectid(sourceId);
            mediaHwEndpointBind.setObjecttype(MediaEHwEndpointBindType.AAM_DEV_SOURCE.getCode());
            mediaHwEndpointBindDao.save(mediaHwEndpointBind);
        }
    }

    /**
     * Deletes every payload type row of the RTP source, then inserts one row for each entry in the
     * request. A null list therefore leaves the source with no payload types.
     */
    private void updateRtpPayload(SourceTypeRtpJson sourceTypeRtpJson, int rtpSourceId) {
        aamRtpSourcePtDao.deleteAllByRtpSourceId(rtpSourceId);
        List<RtpPayloadTypeJson> payloadTypes = sourceTypeRtpJson.getPayloadTypes() != null ? sourceTypeRtpJson.getPayloadTypes() : new ArrayList<>();
        for (RtpPayloadTypeJson rtpPayloadTypeJson : payloadTypes) {
            // Every entry needs a codec setting. The setting expands into three stored values:
            // codec, channel layout and sample rate.
            AudioCodecEnum setting = rtpPayloadTypeJson.getCodecSetting();
            Validate.notNull(setting, "rtp.payloadTypes.codecSetting");
            AamRtpSourcePt aamRtpSourcePt = new AamRtpSourcePt();
            aamRtpSourcePt.setSourceid(rtpSourceId);
            aamRtpSourcePt.setPayloadtype(rtpPayloadTypeJson.getPayloadType());
            aamRtpSourcePt.setAudiopropBitrate(rtpPayloadTypeJson.getBitRate());
            // The sample format is optional and is stored as its code only when present.
            if (rtpPayloadTypeJson.getSampleFormat() != null) {
                aamRtpSourcePt.setAudiopropSampleformat(rtpPayloadTypeJson.getSampleFormat().getCode());
            }

            aamRtpSourcePt.setAudiopropCodecEnum(setting.getMediaEAudioCoding());
            aamRtpSourcePt.setAudiopropChannellayoutEnum(setting.getNetspkEChannelLayout());
            aamRtpSourcePt.setAudiopropSamplerate(setting.getSampleRate());
            aamRtpSourcePtDao.saveAamRtpSourcePt(aamRtpSourcePt);
        }
    }

    /**
     * Copies the audio profile onto the source, then builds a new AamDevSourceInput from the
     * bridge settings and attaches it. The new input has no id: updateSource gives it the stored
     * id, and createSource saves it to obtain one.
     */
    private static void bridgeFromJson(BridgeJson bridge, AamDevSource aamDevSource) {
        aamDevSource.setAudioprofileid(bridge.getAudioProfile());
        AamDevSourceInput aamDevSourceInput = new AamDevSourceInput();
        aamDevSourceInput.setMicpower(bridge.getMicPower());
        aamDevSourceInput.setGain(bridge.getInputGain());
        aamDevSourceInput.setTypeEnum(bridge.getInputType());
        aamDevSourceInput.setBridge(bridge.getBridge());
        aamDevSourceInput.setModeEnum(bridge.getMode());
        aamDevSourceInput.setEchocanceler(bridge.getEchoCanceler());

        aamDevSource.setAamDevSourceInput(aamDevSourceInput);
    }

    /**
     * Checks that the nested part each type needs is present: rtp, playlist, netSource, voip with
     * a phone number (and speakerMicSrcId for PAGING_2WAY), or bridge. HW_ENDPOINT needs nothing.
     * Any other type, WEB included, throws IllegalArgumentException, so createSource and
     * updateSource refuse such sources.
     */
    private void validateType(SourceJson streamJson) {
        Validate.notNull(streamJson.getSourceType(), "sourceType");
        if (streamJson.getSourceType() == RTP) {
            Validate.notNull(streamJson.getRtp(), "rtp");
        } else if (streamJson.getSourceType() == PLAYLIST) {
            Validate.notNull(streamJson.getPlaylist(), "playlist");
        } else if (streamJson.getSourceType() == NET_SOURCE) {
            Validate.notNull(streamJson.getNetSource(), "netSource");
        } else if (streamJson.getSourceType() == HW_ENDPOINT) {
            // nothing to do here
        } else if (streamJson.getSourceType() == PAGING) {
            Validate.notNull(streamJson.getVoip(), "voip");
            Validate.notNull(streamJson.getVoip().getPhoneNumber(), "voip.phoneNumber");
        } else if (streamJson.getSourceType() == PAGING_2WAY) {
            Validate.notNull(streamJson.getVoip(), "voip");
            Validate.notNull(streamJson.getVoip().getPhoneNumber(), "voip.phoneNumber");
            Validate.notNull(streamJson.getVoip().getSpeakerMicSrcId(), "voip.speakerMicSrcId");
        } else if (streamJson.getSourceType() == INPUT) {
            Validate.notNull(streamJson.getBridge(), "bridge");
        } else {
            throw new IllegalArgumentException("SourceType " + streamJson.getSourceType() + " is not supported");
        }
    }

    /**
     * Loads the RTP source behind the stream and the payload type row, and refuses with status 422
     * if the row belongs to another RTP source. The row's own id is then forced onto the JSON, so
     * the mapper cannot change it. The source id is not touched by the mapper, so the row stays
     * with its source.
     */
    @Override
    @Transactional(isolation = Isolation.REPEATABLE_READ)
    @Retryable(value = SaveException.class, maxAttemptsExpression = "${spring.datasource.retry.maxattempts}",
            backoff = @Backoff(delayExpression = "${spring.datasource.retry.delayms}"), listeners = "retryLogger")
    public void updateSourceRtpPayload(Integer streamId, Integer pType, RtpPayloadTypeJson payloadTypeJson) {
        AamRtpSource aamRtpSource = getAamRtpSourceByStreamId(streamId);
        AamRtpSourcePt aamRtpSourcePt = aamRtpSourcePtDao.loadAamRtpSourcePt(pType);
        if (!aamRtpSourcePt.getSourceid().equals(aamRtpSource.getId())) {
            throw new AxisErrorException(ExceptionCodesUtils.prepareAxisErrorResponse(
                    SourceExceptionCodes.AXIS_AAM_RTP_PAYLOAD_NOT_BELONGS_TO_SOURCE,
                    HttpStatus.UNPROCESSABLE_ENTITY.value(), pType, streamId));
        }
        payloadTypeJson.setId(aamRtpSourcePt.getId());
        PAYLOAD_TYPE_JSON_TO_PERS.accept(payloadTypeJson, aamRtpSourcePt);
        aamRtpSourcePtDao.saveAamRtpSourcePt(aamRtpSourcePt);
    }

    @Override
    @Transactional(isolation = Isolation.REPEATABLE_READ)
    @Retryable(value = SaveException.class, maxAttemptsExpression = "${spring.datasource.retry.maxattempts}",
            backoff = @Backoff(delayExpression = "${spring.datasource.retry.delayms}"), listeners = "retryLogger")
    public void deleteSourcePType(Integer streamId, Integer pType) {
        // The ownership check runs before the delete, so a payload type id that belongs to another
        // RTP source fails with status 422 and nothing is deleted.
        getAamRtpSourcePt(streamId, pType);
        aamRtpSourcePtDao.deleteAamRtpSourcePt(pType);
    }

    @Override
    @Transactional(isolation = Isolation.REPEATABLE_READ)
    @Retryable(value = SaveException.class, maxAttemptsExpression = "${spring.datasource.retry.maxattempts}",
            backoff = @Backoff(delayExpression = "${spring.datasource.retry.delayms}"), listeners = "retryLogger")
    public RtpPayloadTypeJson createSourcePType(Integer streamId, RtpPayloadTypeJson payloadTypeJson) {
        // Only the payload type number is required. Codec setting, sample format and bitrate may
        // be null.
        Validate.notNull(payloadTypeJson.getPayloadType(), "payloadType");

        AamRtpSource aamRtpSource = getAamRtpSourceByStreamId(streamId);
        AamRtpSourcePt aamRtpSourcePt = new AamRtpSourcePt();
        // The mapper also copies any id sent by the client onto the new entity, before the owning
        // RTP source id is set.
        PAYLOAD_TYPE_JSON_TO_PERS.accept(payloadTypeJson, aamRtpSourcePt);
        aamRtpSourcePt.setSourceid(aamRtpSource.getId());
        aamRtpSourcePtDao.saveAamRtpSourcePt(aamRtpSourcePt);

        // The saved entity is copied back into the request object, which is returned, so the
        // response carries the id the entity holds after saving.
        AAM_RTP_SOURCE_PT_TO_RTP_PAYLOAD_TYPE_JSON.accept(aamRtpSourcePt, payloadTypeJson);
        return payloadTypeJson;
    }

    @Override
    public RtpPayloadTypeJson getSourcePType(Integer streamId, Integer pTypeId) {
        AamRtpSourcePt aamRtpSourcePt = getAamRtpSourcePt(streamId, pTypeId);
        RtpPayloadTypeJson rtpPayloadTypeJson = new RtpPayloadTypeJson();
        AAM_RTP_SOURCE_PT_TO_RTP_PAYLOAD_TYPE_JSON.accept(aamRtpSourcePt, rtpPayloadTypeJson);
        return rtpPayloadTypeJson;
    }

    /**
     * Returns the payload type row only if it belongs to the RTP source behind the stream;
     * otherwise it throws AXIS_AAM_RTP_PAYLOAD_NOT_BELONGS_TO_SOURCE with both ids and status 422.
     */
    private AamRtpSourcePt getAamRtpSourcePt(Integer streamId, Integer pTypeId) {
        AamRtpSource aamRtpSource = getAamRtpSourceByStreamId(streamId);
        AamRtpSourcePt aamRtpSourcePt = aamRtpSourcePtDao.loadAamRtpSourcePt(pTypeId);
        if (!aamRtpSourcePt.getSourceid().equals(aamRtpSource.getId())) {
            throw new AxisErrorException(ExceptionCodesUtils.prepareAxisErrorResponse(
                    SourceExceptionCodes.AXIS_AAM_RTP_PAYLOAD_NOT_BELONGS_TO_SOURCE,
                    HttpStatus.UNPROCESSABLE_ENTITY.value(), pTypeId, streamId));
        }
        return aamRtpSourcePt;
    }

    /**
     * Resolves a source id to its RTP record through propid. A source of any other type fails with
     * AXIS_AAM_PARENT_SOURCE_NOT_RTP and status 422.
     */
    private AamRtpSource getAamRtpSourceByStreamId(Integer streamId) {
        AamDevSource aamDevSource = aamDevSourceDao.getAamDevSource(streamId);
        if (aamDevSource.getTypeEnum() != RTP) {
            throw new AxisErrorException(ExceptionCodesUtils.prepareAxisErrorResponse(
                    SourceExceptionCodes.AXIS_AAM_PARENT_SOURCE_NOT_RTP,
                    HttpStatus.UNPROCESSABLE_ENTITY.value()));
        }
        AamRtpSource aamRtpSource = aamRtpSourceDao.getAamRtpSource(aamDevSource.getPropid());
        return aamRtpSource;
    }

    /**
     * Lists the payload types of the RTP source in the order the DAO returns them. Each row is
     * mapped with AAM_RTP_SOURCE_PT_TO_RTP_PAYLOAD_TYPE_JSON, so an unknown codec combination
     * shows as a null codec setting.
     */
    @Override
    public List<RtpPayloadTypeJson> getSourcePTypes(Integer streamId) {
        AamRtpSource aamRtpSource = getAamRtpSourceByStreamId(streamId);
        List<AamRtpSourcePt> aamRtpSourcePts = aamRtpSourcePtDao.loadAamRtpSourcePts(aamRtpSource.getId());
        List<RtpPayloadTypeJson> result = aamRtpSourcePts.stream().map(spt -> {
            RtpPayloadTypeJson rtpPayloadTypeJson = new RtpPayloadTypeJson();
            AAM_RTP_SOURCE_PT_TO_RTP_PAYLOAD_TYPE_JSON.accept(spt, rtpPayloadTypeJson);
            return rtpPayloadTypeJson;
        }).collect(Collectors.toList());
        return result;
    }

    /**
     * An instance field, not a static one, because it needs aamCategoryDao. The category is looked
     * up by its code and stored both as the relation and as categoryid. A null category in the
     * JSON leaves the current category unchanged.
     */
    BiConsumer<SourceJson,AamDevSource > SOURCE_JSON_TO_PERS = new BiConsumer<SourceJson, AamDevSource>() {
        @Override
        public void accept(SourceJson streamJson, AamDevSource aamDevSource) {
            aamDevSource.setId(aamDevSource.getId());
            aamDevSource.setEnable(streamJson.isEnabled());
            aamDevSource.setName(streamJson.getName());
            // The JSON's gainOffset is stored in the source's volume column, which setGain and
            // getGain also use.
            aamDevSource.setVolume(streamJson.getGainOffset());
            aamDevSource.setTypeEnum(streamJson.getSourceType());
            if (streamJson.getCategory() != null) {
                AamCategory category = aamCategoryDao.getByType(streamJson.getCategory().getCode());
                aamDevSource.setAamCategory(category);
                aamDevSource.setCategoryid(category.getId());
            }
        }
    };

    /**
     * Converts a loaded source to JSON, mostly from its relations, and adds data for its type.
     * Some types need further DAO calls: net source entries, the sink device for PAGING_2WAY, the
     * device and intercom use for INPUT. It finishes with the ids of the content zones and the
     * device MACs of the accessory controls, both taken from the source's prop sources.
     */
    class DevSourceToJson implements BiConsumer<AamDevSource, SourceJson> {

        @Override
        public void accept(AamDevSource aamDevSource, SourceJson streamJson) {
            streamJson.setId(aamDevSource.getId());
            streamJson.setGainOffset(aamDevSource.getVolume());
            streamJson.setEnabled(aamDevSource.getEnable());
            streamJson.setName(aamDevSource.getName());
            streamJson.setSourceType(aamDevSource.getTypeEnum());
            // A source without a category relation is reported with a null category.
            streamJson.setCategory(aamDevSource.getAamCategory() == null ? null
                    : aamDevSource.getAamCategory().getTypeEnum());
            if (aamDevSource.getTypeEnum() == RTP) {
                SourceTypeRtpJson rtp = new SourceTypeRtpJson();
                // Uses the RTP record loaded through the source's relation, not a separate DAO
                // lookup as in getSource.
                SourceServiceImpl.RTP_SOURCE_TO_JSON.accept(aamDevSource.getAamRtpSource(), rtp);
                streamJson.setRtp(rtp);
            } else if (aamDevSource.getTypeEnum() == PLAYLIST) {
                PlaylistJson playlistJson = new PlaylistJson();
                PLAYLIST_PERS_TO_JSON.accept(aamDevSource.getAamPlaylist(), playlistJson);
                streamJson.setPlaylist(playlistJson);
            } else if (aamDevSource.getTypeEnum() == NET_SOURCE) {
                NetSourceJson netSource = new NetSourceJson();
                NETSOURCE_PERS_TO_JSON.accept(aamDevSource.getMediaNetSource(), netSource);
                // played comes from the net source's entries relation inside
                // NETSOURCE_PERS_TO_JSON. The bitrate is the bitrate of the last entry in the list
                // the DAO returns.
                List<MediaNetSourceEntry> entries = mediaNetSourceEntryDao.loadBySourceId(aamDevSource.getPropid());
                if (!entries.isEmpty()) {
                    netSource.setBitrate(entries.get(entries.size() - 1).getBitrate());
                }
                streamJson.setNetSource(netSource);
            } else if (aamDevSource.getTypeEnum() == HW_ENDPOINT) {
                // Only an empty hardware endpoint object is set here; getSource fills in the
                // binds.
                HwEndpointJson hwEndpoint = new HwEndpointJson();
                streamJson.setHwEndpoint(hwEndpoint);
            } else if (aamDevSource.getTypeEnum() == PAGING) {
                VoipJson voipJson = new VoipJson();
                voipJson.setPhoneNumber(aamDevSource.getCctUser().getInternalnumber());
                streamJson.setVoip(voipJson);

            } else if (aamDevSource.getTypeEnum() == PAGING_2WAY) {
                VoipJson voipJson = new VoipJson();
                voipJson.setPhoneNumber(aamDevSource.getCctUser().getInternalnumber());
                voipJson.setSpeakerMicSrcId(aamDevSource.getMonitorid().toString());
                streamJson.setVoip(voipJson);

                // The priority group comes from the priority of the first prop source. If that
                // prop source's prop is a DEV_SINK, the device that owns the sink is attached as
                // the response's device. That is how the speaker microphone device of a 2-way
                // paging source is exposed.
                List<AamPropSource> propSources = aamPropSourceDao.findByDevSource(aamDevSource.getId());
                if (propSources != null && !propSources.isEmpty()) {
                    streamJson.setPriorityGroup(
                            SourcePriorityGroup.priorityGroup(propSources.get(0).getPriority()));
                    AamProp aamProp = aamPropDao.loadPropById(propSources.get(0).getPropid());
                    if (aamProp != null && aamProp.getObjectTypeEnum() == NetspkEAamPropType.DEV_SINK
                            && aamProp.getObjectid() != null) {
                        AamDevSink aamDevSink = aamDevSinkDao.getAamDevSink(aamProp.getObjectid());
                        if (aamDevSink != null && aamDevSink.getDevid() != null) {
                            AamDev aamDev = aamDevDao.getDeviceAndSinks(aamDevSink.getDevid());

                            // The full device record is looked up by the device's stringid and
                            // converted with the device service's converter.
                            AamDevAll aamDevAll = aamDisDevDao.getDevice(aamDev.getStringid());
                            DeviceJson deviceJson = CONV_DEV_TO_JSON.apply(aamDevAll);
                            streamJson.setDevice(deviceJson);
                        }
                    }
                }

            } else if (aamDevSource.getTypeEnum() == INPUT) {
                BridgeJson bridge = bridgeToJson(aamDevSource);
                streamJson.setBridge(bridge);

                // The device, and with it the intercom flag, is filled only for sources that have
                // a devid. The list of inputs further down reads the device type from that device.
                if (aamDevSource.getDevid() != null) {
                    AamDev aamDev = aamDevDao.getDeviceAndSinks(aamDevSource.getDevid());
                    AamDevAll aamDevAll = aamDisDevDao.getDevice(aamDev.getStringid());
                    DeviceJson deviceJson = CONV_DEV_TO_JSON.apply(aamDevAll);
                    streamJson.setDevice(deviceJson);
                    streamJson.setUsedAsIntercom(aamDevSourceDao.isUsedByIntercom(aamDevSource.getId()));
                }

                // usedInListeningSession becomes true once any prop source belongs to a ZONE prop
                // whose zone has the type WEB_LISTEN_SESSION. The loop stops at the first match.
                // Each prop source must have its AamProp loaded.
                List<AamPropSource> aamPropSources = aamDevSource.getAamPropSources();
                streamJson.setUsedInListeningSession(false);
                if (aamPropSources != null) {
                    for (AamPropSource aamPropSource : aamPropSources) {
                        AamProp aamProp = aamPropSource.getAamProp();
                        if (aamProp.getObjectTypeEnum().equals(NetspkEAamPropType.ZONE)) {
                            Integer zoneId = aamProp.getObjectid();
                            AamZone zone = aamZoneDao.getAamZone(zoneId);
                            if (zone.getTypeEnum() == NetspkEAamZoneType.WEB_LISTEN_SESSION) {
                                streamJson.setUsedInListeningSession(true);
                                break;
                            }
                        }
                    }
                }

                // The available inputs are looked up by the device type. A null result from the
                // DAO becomes an empty list.
                List<InputJson> inputJsonList = new ArrayList<>();
                List<NetspkEAamInputType> inputList = aamDevSourceDao.getInputs(
                        streamJson.getDevice().getType());
                if (inputList != null) {
                    inputJsonList = inputList.stream().map(i -> {
                        InputJson inputJson = new InputJson();
                        inputJson.setName(i);
                        inputJson.setMicPowerAvailable(aamDevSourceDao.getAvailablePower(i));
                        return inputJson;
                    }).collect(Collectors.toList());
                } else {
                    inputJsonList = List.of();
                }
                bridge.setInputs(inputJsonList);
                streamJson.setBridge(bridge);

            }
            // Collects the zone id of each prop source that is attached to a ZONE prop, in the
            // order of the prop sources. A zone that appears twice is listed twice. With no prop
            // sources the list is empty, not null.
            List<Integer> contentZonesIds = new ArrayList<>();
            List<AamPropSource> aamPropSources = aamDevSource.getAamPropSources();
            if (aamPropSources != null) {
                for (AamPropSource aamPropSource : aamPropSources) {
                    AamProp aamProp = aamPropSource.getAamProp();
                    if (aamProp.getObjectTypeEnum().equals(NetspkEAamPropType.ZONE)) {
                        Integer zoneId = aamProp.getObjectid();
                        contentZonesIds.add(zoneId);
                    }
                }
            }
            streamJson.setContentZonesIds(contentZonesIds);
            // For each accessory control on each prop source, the accessory's device is loaded and
            // its stringid is added to a set, so a device reached through several controls appears
            // once. The list built from the set follows HashSet iteration order, so the order of
            // the MACs is not fixed.
            Set<String> macs = new HashSet<>();
            List<AamPropSource> aamPropSources2 = aamDevSource.getAamPropSources();
            if (aamPropSources2 != null) {
                for (AamPropSource aamPropSource : aamPropSources2) {
                    if (aamPropSource.getAamDevAccessoryControls() != null) {
                        List<AamDevAccessoryControl> aamDevAccessoryControls =
                                aamPropSource.getAamDevAccessoryControls();
                        for (AamDevAccessoryControl aamDevAccessoryControl : aamDevAccessoryControls) {
                            AamDev device = aamDevDao.getDevice(
                                    aamDevAccessoryDao.findById(aamDevAccessoryControl.getAccessoryid())
                                            .getDevid());
                            macs.add(device.getStringid());
                        }
                    }
                }
            }
            streamJson.setSipMicDevicesMacs(new ArrayList<>(macs));
        }
    }

    /**
     * The shared converter instance. It is an instance field because DevSourceToJson is an inner
     * class that uses this service's DAOs.
     */
    BiConsumer<AamDevSource, SourceJson> DEV_SOURCE_TO_JSON = new DevSourceToJson();

    /**
     * A Function form of DEV_SOURCE_TO_JSON built by CollUtil for SourceJson, used with Page.map
     * in the listing methods.
     */
    Function<AamDevSource, SourceJson> DEV_SOURCE_TO_JSON_FUNC = CollUtil.toFunction(DEV_SOURCE_TO_JSON, SourceJson.class);

    /**
     * Copies the RTP addressing fields from JSON to the entity. Latency (holduptime) and payload
     * types are not set here: callers handle them, and both createSource and updateSource
     * overwrite the port with the value from PortUtil.
     */
    static BiConsumer<SourceTypeRtpJson, AamRtpSource> RTP_JSON_TO_PERS = (streamJson, aamRtpSource) -> {
        aamRtpSource.setDropouttime(streamJson.getDropoutTime());
        aamRtpSource.setPort(streamJson.getListeningPort());
        aamRtpSource.setMcastgroup(streamJson.getMulticastIpAddr());
        aamRtpSource.setOriginaddr(streamJson.getOriginIpAddr());
        aamRtpSource.setOriginport(streamJson.getOriginPort());
        aamRtpSource.setUsemcastgroup(streamJson.isUseMulticastIpAddr());
        aamRtpSource.setCheckorigin(streamJson.isUseOriginIpAddr());
    };

    /**
     * Copies the RTP addressing fields and holduptime, reported as latency. Payload types are
     * converted only when the relation is loaded; a null relation leaves the JSON's list unset
     * instead of empty.
     */
    static BiConsumer<AamRtpSource, SourceTypeRtpJson> RTP_SOURCE_TO_JSON = new BiConsumer<AamRtpSource, SourceTypeRtpJson>() {
        @Override
        public void accept(AamRtpSource aamRtpSource, SourceTypeRtpJson streamTypeRtpJson) {
            streamTypeRtpJson.setDropoutTime(aamRtpSource.getDropouttime());
            streamTypeRtpJson.setListeningPort(aamRtpSource.getPort());
            streamTypeRtpJson.setMulticastIpAddr(aamRtpSource.getMcastgroup());
            streamTypeRtpJson.setOriginIpAddr(aamRtpSource.getOriginaddr());
            streamTypeRtpJson.setOriginPort(aamRtpSource.getOriginport());
            streamTypeRtpJson.setUseMulticastIpAddr(aamRtpSource.getUsemcastgroup());
            streamTypeRtpJson.setUseOriginIpAddr(aamRtpSource.getCheckorigin());
            streamTypeRtpJson.setLatency(aamRtpSource.getHolduptime());

            List<AamRtpSourcePt> payloadTypesPers = aamRtpSource.getPayloadTypes();
            if (payloadTypesPers != null) {
                List<RtpPayloadTypeJson> payloadTypes = new ArrayList<>();
                for (AamRtpSourcePt aamRtpSourcePt : payloadTypesPers) {
                    RtpPayloadTypeJson rtpPayloadTypeJson = new RtpPayloadTypeJson();
                    AAM_RTP_SOURCE_PT_TO_RTP_PAYLOAD_TYPE_JSON.accept(aamRtpSourcePt, rtpPayloadTypeJson);
                    payloadTypes.add(rtpPayloadTypeJson);
                }
                streamTypeRtpJson.setPayloadTypes(payloadTypes);
            }
        }
    };

    /**
     * Copies one payload type from JSON to the entity. The three codec columns are written only
     * when a codec setting is given, so a null setting keeps the stored values. Bitrate, sample
     * format, payload type number and id are copied as sent, nulls included.
     */
    static BiConsumer<RtpPayloadTypeJson, AamRtpSourcePt> PAYLOAD_TYPE_JSON_TO_PERS = (payloadTypeJson, aamRtpSourcePt) -> {
        aamRtpSourcePt.setAudiopropBitrate(payloadTypeJson.getBitRate());
        if (payloadTypeJson.getCodecSetting() != null) {
            aamRtpSourcePt.setAudiopropChannellayoutEnum(payloadTypeJson.getCodecSetting().getNetspkEChannelLayout());
            aamRtpSourcePt.setAudiopropCodecEnum(payloadTypeJson.getCodecSetting().getMediaEAudioCoding());
            aamRtpSourcePt.setAudiopropSamplerate(payloadTypeJson.getCodecSetting().getSampleRate());
        }
        aamRtpSourcePt.setAudiopropSampleformatEnum(payloadTypeJson.getSampleFormat());
        aamRtpSourcePt.setPayloadtype(payloadTypeJson.getPayloadType());
        aamRtpSourcePt.setId(payloadTypeJson.getId());
    };

    /**
     * Rebuilds the codec setting from the stored codec, channel layout and sample rate. When
     * AudioCodecEnum.fromData throws IllegalArgumentException for a combination it does not know,
     * the setting is reported as null instead of failing the read.
     */
    static BiConsumer<AamRtpSourcePt, RtpPayloadTypeJson> AAM_RTP_SOURCE_PT_TO_RTP_PAYLOAD_TYPE_JSON = (aamRtpSourcePt, rtpPayloadTypeJson) -> {
        rtpPayloadTypeJson.setBitRate(aamRtpSourcePt.getAudiopropBitrate());
        try {
            AudioCodecEnum audioCodecEnum = AudioCodecEnum.fromData(
                    aamRtpSourcePt.getAudiopropCodecEnum(),
                    aamRtpSourcePt.getAudiopropChannellayoutEnum(),
                    aamRtpSourcePt.getAudiopropSamplerate()
            );

            rtpPayloadTypeJson.setCodecSetting(audioCodecEnum);
        } catch (IllegalArgumentException e) {
            rtpPayloadTypeJson.setCodecSetting(null);
        }
        rtpPayloadTypeJson.setSampleFormat(aamRtpSourcePt.getAudiopropSampleformatEnum());
        rtpPayloadTypeJson.setPayloadType(aamRtpSourcePt.getPayloadtype());
        rtpPayloadTypeJson.setId(aamRtpSourcePt.getId());
    };

    /**
     * Reports the stored volume of the source as its current gain, together with the fixed bounds
     * of -99,000 and 99,000.
     */
    @Override
    public GainJson getGain(Integer entityId) {
        AamDevSource aamDevSource = aamDevSourceDao.getAamDevSource(entityId);

        GainJson gainJson = new GainJson();
        gainJson.setCurrentGain(aamDevSource.getVolume());
        gainJson.setMinGain(MIN_GAIN);
        gainJson.setMaxGain(MAX_GAIN);
        return gainJson;
    }

    /**
     * repeat is true only when the repeat count is -1, the value JSON_TO_PLAYLIST_PERS stores for
     * repeat. Items are sorted by sequence in place on the entity's own list, which must not be
     * null, before they are converted.
     */
    static BiConsumer<AamPlaylist, PlaylistJson> PLAYLIST_PERS_TO_JSON = new BiConsumer<AamPlaylist, PlaylistJson>() {
        @Override
        public void accept(AamPlaylist playlist, PlaylistJson playlistJson) {
            playlistJson.setRepeat(playlist.getRepeatcount() == -1);
            playlistJson.setShuffle(playlist.isShuffle());
            List<PlaylistItemJson> itemsJson = new ArrayList<>();
            List<AamPlaylistItem> items = playlist.getItems();
            items.sort(Comparator.comparingInt(AamPlaylistItemBase::getSequence));
            for (AamPlaylistItem aamPlaylistItem : items) {
                PlaylistItemJson aamPlaylistItemJson = new PlaylistItemJson();
                PLAYLIST_ITEM_JSON_TO_PERS.accept(aamPlaylistItem, aamPlaylistItemJson);
                itemsJson.add(aamPlaylistItemJson);
            }
            playlistJson.setItems(itemsJson);
        }
    };

    /**
     * The buffer is stored in the net source's delay column. played is true when the entries
     * relation is loaded and not empty.
     */
    static BiConsumer<MediaNetSource, NetSourceJson> NETSOURCE_PERS_TO_JSON = (mediaNetSource, netSourceJson) -> {
        netSourceJson.setBuffer(mediaNetSource.getDelay());
        netSourceJson.setQuality(mediaNetSource.getPrefqualityEnum());
        netSourceJson.setUrl(mediaNetSource.getUrl());
        netSourceJson.setPlayed(mediaNetSource.getEntries() != null && mediaNetSource.getEntries().size() > 0);
    };

    /**
     * Maps repeat to a repeat count of -1, and no repeat to 1. When items are sent, the item list
     * is replaced and sequences are assigned in steps of 50: three items get 1, 51 and 101,
     * leaving room to insert between them. A null items list keeps the stored items; an empty list
     * clears them.
     */
    static BiConsumer<PlaylistJson, AamPlaylist> JSON_TO_PLAYLIST_PERS = new BiConsumer<PlaylistJson, AamPlaylist>() {
        @Override
        public void accept(PlaylistJson playlistJson, AamPlaylist playlist) {
            playlist.setRepeatcount(playlistJson.isRepeat() ? -1 : 1);
            playlist.setShuffle(playlistJson.isShuffle());
            List<PlaylistItemJson> itemsJson = playlistJson.getItems();
            if (itemsJson != null) {
                List<AamPlaylistItem> items = new ArrayList<>();
                int seq = 1;
                for (PlaylistItemJson playlistItemJson : itemsJson) {
                    AamPlaylistItem aamPlaylistItem = new AamPlaylistItem();
                    PLAYLIST_ITEM_PERS_TO_JSON.accept(playlistItemJson, aamPlaylistItem);
                    aamPlaylistItem.setSequence(seq);
                    seq += 50;
                    items.add(aamPlaylistItem);
                }
                playlist.setItems(items);
            }
        }
    };

    static BiConsumer<NetSourceJson, MediaNetSource> JSON_TO_NETSOURCE_PERS = (netSourceJson, mediaNetSource) -> {
        mediaNetSource.setDelay(netSourceJson.getBuffer());
        mediaNetSource.setPrefqualityEnum(netSourceJson.getQuality());
        mediaNetSource.setUrl(netSourceJson.getUrl());
    };

    /**
     * Copies the item id and file id from the JSON onto a playlist item entity. The sequence is
     * set by the caller.
     */
    static BiConsumer<PlaylistItemJson, AamPlaylistItem> PLAYLIST_ITEM_PERS_TO_JSON = (playlistItemJson, aamPlaylistItem) -> {
        aamPlaylistItem.setId(playlistItemJson.getId());
        aamPlaylistItem.setFileid(playlistItemJson.getFileId());
    };

    /**
     * Copies file id and id from the entity, then library metadata when the library item relation
     * is loaded. The duration is multiplied by 0.001, so a stored 215000 is reported as 215.0. The
     * status is derived from the library item's result type and result id.
     */
    static BiConsumer<AamPlaylistItem, PlaylistItemJson> PLAYLIST_ITEM_JSON_TO_PERS = (playlistItem, playlistJson) -> {
        playlistJson.setFileId(playlistItem.getFileid());
        playlistJson.setId(playlistItem.getId());

        AamLibraryItem libraryItem = playlistItem.getAamLibraryItem();
        if (libraryItem != null) {
            playlistJson.setAlbum(libraryItem.getAlbum());
            playlistJson.setArtist(libraryItem.getArtist());
            playlistJson.setDuration(libraryItem.getDuration() * 0.001);
            playlistJson.setPath(libraryItem.getPath());
            playlistJson.setTitle(libraryItem.getTitle());
            playlistJson.setUrl(libraryItem.isUrl());
            playlistJson.setStatus(AamResultStatusUtil.getResultStatus(libraryItem.getResult_type(), libraryItem.getResult_id()));
        }
    };

    /**
     * A null gain skips both range checks and is written as the volume. The bounds are inclusive:
     * -99,000 and 99,000 pass, while 99,001 throws "Gain too high". Only the id and volume are set
     * on a new entity passed to updateAamDevSource; the source is not loaded first.
     */
    @Override
    @Transactional(isolation = Isolation.REPEATABLE_READ)
    @Retryable(value = SaveException.class, maxAttemptsExpression = "${spring.datasource.retry.maxattempts}",
            backoff = @Backoff(delayExpression = "${spring.datasource.retry.delayms}"), listeners = "retryLogger")
    public void setGain(Integer entityId, GainJson gainJson) {
        Integer currentGain = gainJson.getCurrentGain();

        if (currentGain != null && currentGain < MIN_GAIN) {
            throw new IllegalArgumentException("Gain too low");
        }
        if (currentGain != null && currentGain > MAX_GAIN) {
            throw new IllegalArgumentException("Gain too high");
        }

        AamDevSource aamDevSource = new AamDevSource();
        aamDevSource.setId(entityId);
        aamDevSource.setVolume(currentGain);
        aamDevSourceDao.updateAamDevSource(aamDevSource);
    }

    @Override
    @Transactional(isolation = Isolation.SERIALIZABLE)
    @Retryable(value = SaveException.class, maxAttemptsExpression = "${spring.datasource.retry.maxattempts}",
            backoff = @Backoff(delayExpression = "${spring.datasource.retry.delayms}"), listeners = "retryLogger")
    public void deletePlaylistItem(Integer sourceId, Integer itemId) {
        // fetchPlaylistItem checks that the source is a playlist and that the item belongs to it
        // before the item is deleted.
        AamPlaylistItem aamPlaylistItem = fetchPlaylistItem(sourceId, itemId);
        aamPlaylistItemDao.deleteItem(aamPlaylistItem);
    }

    @Override
    public PlaylistItemJson getPlaylistItem(Integer sourceId, Integer itemId) {
        AamPlaylistItem aamPlaylistItem = fetchPlaylistItem(sourceId, itemId);

        PlaylistItemJson playlistItemJson = new PlaylistItemJson();
        PLAYLIST_ITEM_JSON_TO_PERS.accept(aamPlaylistItem, playlistItemJson);
        return playlistItemJson;
    }

    /**
     * Loads the source and requires the PLAYLIST type; otherwise it throws
     * AXIS_AAM_SOURCE_NOT_PLAYLIST with status 422. The item's playlist id must match the source's
     * propid, compared as int values; otherwise it throws AXIS_AAM_ITEM_NOT_PART_OF_SOURCE.
     */
    private AamPlaylistItem fetchPlaylistItem(Integer sourceId, Integer itemId) {
        AamDevSource aamDevSource = aamDevSourceDao.getAamDevSource(sourceId);
        if (aamDevSource.getTypeEnum() != NetspkEAamSourceType.PLAYLIST) {
            throw new AxisErrorException(ExceptionCodesUtils.prepareAxisErrorResponse(
                    SourceExceptionCodes.AXIS_AAM_SOURCE_NOT_PLAYLIST,
                    HttpStatus.UNPROCESSABLE_ENTITY.value(), sourceId));
        }
        AamPlaylistItem aamPlaylistItem = aamPlaylistItemDao.getItem(itemId);
        if (aamPlaylistItem.getPlaylistid().intValue() != aamDevSource.getPropid().intValue()) {
            throw new AxisErrorException(ExceptionCodesUtils.prepareAxisErrorResponse(
                    SourceExceptionCodes.AXIS_AAM_ITEM_NOT_PART_OF_SOURCE,
                    HttpStatus.UNPROCESSABLE_ENTITY.value(), itemId, sourceId));
        }
        return aamPlaylistItem;
    }

    /**
     * Appends one library item to a playlist source. The library item's category must equal the
     * type code of the playlist's category, so the source must have a category. The new sequence
     * is 50 past the current highest, which keeps the steps used by JSON_TO_PLAYLIST_PERS.
     */
    @Override
    @Transactional(isolation = Isolation.REPEATABLE_READ)
    @Retryable(value = SaveException.class, maxAttemptsExpression = "${spring.datasource.retry.maxattempts}",
            backoff = @Backoff(delayExpression = "${spring.datasource.retry.delayms}"), listeners = "retryLogger")
    public PlaylistItemBitJson addPlaylistItem(Integer sourceId, PlaylistItemBitJson playlistItemBitJson) {
        AamDevSource aamDevSource = aamDevSourceDao.getAamDevSource(sourceId);
        if (aamDevSource.getTypeEnum() != NetspkEAamSourceType.PLAYLIST) {
            throw new IllegalArgumentException("source " + sourceId + " is not a playlist");
        }
        Integer category = aamDevSource.getAamCategory().getType();
        AamLibraryItem aamLibraryItem = aamLibraryItemDao.findItemWithLibraryById(playlistItemBitJson.getLibraryItemId());
        if (!Objects.equals(aamLibraryItem.getAamLibrary().getCategory(), category)) {
            throw new IllegalArgumentException("Playlist has category " + category + " but the item has category " + aamLibraryItem.getAamLibrary().getCategory());
        }

        List<AamPlaylistItem> playlistItems = aamPlaylistItemDao.getPlaylistItems(aamDevSource.getAamPlaylist().getId());

        // Example: with existing sequences 1, 51 and 101, the new item gets 151. An empty playlist
        // gives the first item sequence 1.
        int seq = playlistItems.stream().mapToInt(AamPlaylistItemBase::getSequence).map(sq -> sq + 50).max().orElse(1);
        AamPlaylistItem aamPlaylistItem = new AamPlaylistItem();
        aamPlaylistItem.setSequence(seq);
        aamPlaylistItem.setFileid(playlistItemBitJson.getLibraryItemId());
        aamPlaylistItem.setPlaylistid(aamDevSource.getPropid());
        aamPlaylistItem = aamPlaylistItemDao.addItem(aamDevSource.getPropid(), aamPlaylistItem);
        playlistItemBitJson.setId(aamPlaylistItem.getId());
        return playlistItemBitJson;
    }

    /**
     * Inserts several library items directly after the predecessor item, then renumbers the whole
     * playlist 1, 2, 3 and so on and saves every item. This step of 1 differs from the step of 50
     * used elsewhere. No category check is made here, unlike addPlaylistItem.
     */
    @Override
    @Transactional(isolation = Isolation.SERIALIZABLE)
    @Retryable(value = SaveException.class, maxAttemptsExpression = "${spring.datasource.retry.maxattempts}",
            backoff = @Backoff(delayExpression = "${spring.datasource.retry.delayms}"), listeners = "retryLogger")
    public PlaylistItemPackJson addPlaylistItems(Integer sourceId, PlaylistItemPackJson playlistItemPackJson) {
        AamDevSource aamDevSource = aamDevSourceDao.getAamDevSource(sourceId);
        if (aamDevSource.getTypeEnum() != NetspkEAamSourceType.PLAYLIST) {
            throw new IllegalArgumentException("source " + sourceId + " is not a playlist");
        }
        List<AamPlaylistItem> playlistItems = aamPlaylistItemDao.getPlaylistItems(aamDevSource.getAamPlaylist().getId());
        playlistItems.sort(Comparator.comparingInt(AamPlaylistItemBase::getSequence));
        List<AamPlaylistItem> itemsToAdd = new ArrayList<>();
        for (PlaylistItemBitJson playlistItemBitJson2 : playlistItemPackJson.getPlaylistItems()) {
            AamPlaylistItem aamPlaylistItem = new AamPlaylistItem();
            aamPlaylistItem.setFileid(playlistItemBitJson2.getLibraryItemId());
            aamPlaylistItem.setPlaylistid(aamDevSource.getAamPlaylist().getId());
            itemsToAdd.add(aamPlaylistItem);
        }

        // The existing items, sorted by sequence, are split into the items before the predecessor,
        // the predecessor itself and the rest. A null predecessor leaves head and pred empty, so
        // the new items go first. An id not found in the list makes takeWhile consume everything,
        // so the new items go last.
        Integer predId = playlistItemPackJson.getPredecessor();
        List<AamPlaylistItem> head = playlistItems.stream()
                .takeWhile(item -> (predId != null) && !item.getId().equals(predId))
                .collect(Collectors.toList());
        List<AamPlaylistItem> pred = playlistItems.stream().filter(item -> item.getId().equals(predId))
                .collect(Collectors.toList());
        List<AamPlaylistItem> tail = playlistItems.stream()
                .skip(head.size() + pred.size()).collect(Collectors.toList());
        List<AamPlaylistItem> allItems = Stream.of(head, pred, itemsToAdd, tail)
                .flatMap(Collection::stream).collect(Collectors.toList());
        // Example: existing items A, B, C with predecessor B and two new items X and Y end up as
        // A=1, B=2, X=3, Y=4, C=5.
        for (int i = 0; i < allItems.size(); i++) {
            AamPlaylistItem item = allItems.get(i);
            item.setSequence(i + 1);
            aamPlaylistItemDao.saveItem(item);
        }

        // The response lists the new items with the ids they hold after saveItem has saved them,
        // together with their library item ids and the predecessor from the request.
        List<PlaylistItemBitJson> remapPlaylistItemsToJson = remapPlaylistItemsToJson(itemsToAdd);
        PlaylistItemPackJson playlistItemPackJson2 = new PlaylistItemPackJson();
        playlistItemPackJson2.setPredecessor(playlistItemPackJson.getPredecessor());
        playlistItemPackJson2.setPlaylistItems(remapPlaylistItemsToJson);
        return playlistItemPackJson2;
    }

    /**
     * Moves the items listed in the request so that they follow the predecessor, then renumbers
     * the whole playlist from 1. The moved items keep the order they currently have in the
     * playlist, not the order of the request. Ids that are not in this playlist are ignored.
     */
    @Override
    @Transactional(isolation = Isolation.SERIALIZABLE)
    @Retryable(value = SaveException.class, maxAttemptsExpression = "${spring.datasource.retry.maxattempts}",
            backoff = @Backoff(delayExpression = "${spring.datasource.retry.delayms}"), listeners = "retryLogger")
    public void orderPlaylistItems(Integer sourceId, PlaylistItemPackJson playlistItemPackJson) {
        AamDevSource aamDevSource = aamDevSourceDao.getAamDevSource(sourceId);
        if (aamDevSource.getTypeEnum() != NetspkEAamSourceType.PLAYLIST) {
            throw new IllegalArgumentException("source " + sourceId + " is not a playlist");
        }
        Set<Integer> itemsToMoveIds = playlistItemPackJson.getPlaylistItems().stream()
                .map(PlaylistItemBitJson::getId).collect(Collectors.toSet());
        List<AamPlaylistItem> playlistItems = aamPlaylistItemDao.getPlaylistItems(aamDevSource.getAamPlaylist().getId());
        playlistItems.sort(Comparator.comparingInt(AamPlaylistItemBase::getSequence));
        // partitioningBy keeps the sequence order inside both groups, and it always creates both
        // the true and the false lists, even when one of them is empty.
        Map<Boolean, List<AamPlaylistItem>> listMap = playlistItems.stream()
                .collect(Collectors.partitioningBy(item -> itemsToMoveIds.contains(item.getId())));
        List<AamPlaylistItem> itemsToMove = listMap.get(true);
        List<AamPlaylistItem> itemsToStay = listMap.get(false);

        // The predecessor is searched only among the items that stay. A null predecessor puts the
        // moved items first. A predecessor that is itself being moved, or that does not exist,
        // puts them last. Example: A, B, C, D moving {D, A} after C gives B, C, A, D.
        Integer predId = playlistItemPackJson.getPredecessor();
        List<AamPlaylistItem> head = itemsToStay.stream()
                .takeWhile(item -> (predId != null) && !item.getId().equals(predId))
                .collect(Collectors.toList());
        List<AamPlaylistItem> pred = itemsToStay.stream().filter(item -> item.getId().equals(predId))
                .collect(Collectors.toList());
        List<AamPlaylistItem> tail = itemsToStay.stream()
                .skip(head.size() + pred.size()).collect(Collectors.toList());
        List<AamPlaylistItem> allItems = Stream.of(head, pred, itemsToMove, tail)
                .flatMap(Collection::stream).collect(Collectors.toList());
        for (int i = 0; i < allItems.size(); i++) {
            AamPlaylistItem item = allItems.get(i);
            item.setSequence(i + 1);
            aamPlaylistItemDao.saveItem(item);
        }
    }

    private List<PlaylistItemBitJson> remapPlaylistItemsToJson(List<AamPlaylistItem> reorderderedPlaylistItems) {
        List<PlaylistItemBitJson> result = new ArrayList<>();
        for (AamPlaylistItem aamPlaylistItem : reorderderedPlaylistItems) {
            PlaylistItemBitJson playlistItemBitJson = new PlaylistItemBitJson();
            playlistItemBitJson.setId(aamPlaylistItem.getId());
            playlistItemBitJson.setLibraryItemId(aamPlaylistItem.getFileid());
            result.add(playlistItemBitJson);
        }
        return result;
    }

    /**
     * Each listed item is checked with fetchPlaylistItem, which requires a playlist source and an
     * item that belongs to it, and is deleted before the next one is checked.
     */
    @Override
    @Transactional(isolation = Isolation.SERIALIZABLE)
    @Retryable(value = SaveException.class, maxAttemptsExpression = "${spring.datasource.retry.maxattempts}",
            backoff = @Backoff(delayExpression = "${spring.datasource.retry.delayms}"), listeners = "retryLogger")
    public void deletePlaylistItems(Integer sourceId, PlaylistItemPackJson playlistItemPackJson) {
        List<PlaylistItemBitJson> playlistItems = playlistItemPackJson.getPlaylistItems();
        for (PlaylistItemBitJson playlistItemBitJson : playlistItems) {
            fetchPlaylistItem(sourceId, playlistItemBitJson.getId());
            aamPlaylistItemDao.deleteItem(playlistItemBitJson.getId().intValue());
        }
    }

    /**
     * Binds one endpoint to a HW_ENDPOINT source. Unlike addHws, the node id is taken from the
     * stored endpoint record instead of from the request. Existing binds are not checked for
     * duplicates.
     */
    @Override
    @Transactional(isolation = Isolation.REPEATABLE_READ)
    @Retryable(value = SaveException.class, maxAttemptsExpression = "${spring.datasource.retry.maxattempts}",
            backoff = @Backoff(delayExpression = "${spring.datasource.retry.delayms}"), listeners = "retryLogger")
    public void addMediaHw(Integer sourceId, Integer mediaHwId) {
        AamDevSource aamDevSource = aamDevSourceDao.getAamDevSource(sourceId);
        if (aamDevSource.getTypeEnum() != NetspkEAamSourceType.HW_ENDPOINT) {
            throw new IllegalArgumentException("source " + sourceId + " is not a media hw");
        }

        MediaHwEndpoint mediaHwEndpoint = mediaHwEndpointDao.getMedia(mediaHwId);

        MediaHwEndpointBind mediaHwEndpointBind = new MediaHwEndpointBind();
        mediaHwEndpointBind.setEndpointid(mediaHwId);
        mediaHwEndpointBind.setNodeid(mediaHwEndpoint.getNodeid());
        mediaHwEndpointBind.setObjectid(sourceId);
        mediaHwEndpointBind.setObjecttype(MediaEHwEndpointBindType.AAM_DEV_SOURCE.getCode());
        mediaHwEndpointBindDao.save(mediaHwEndpointBind);
    }

    @Override
    @Transactional(isolation = Isolation.REPEATABLE_READ)
    @Retryable(value = SaveException.class, maxAttemptsExpression = "${spring.datasource.retry.maxattempts}",
            backoff = @Backoff(delayExpression = "${spring.datasource.retry.delayms}"), listeners = "retryLogger")
    public void removeMediaHw(Integer sourceId, Integer mediaHwId) {
        // Deletes the bind by source id and endpoint id without loading the source or checking its
        // type.
        mediaHwEndpointBindDao.removeBind(sourceId, mediaHwId);
    }

    /**
     * Each audio profile is reduced to its id and name. The nonPcm flag is passed through to the
     * DAO query.
     */
    @Override
    public List<AamAudioProfileJson> getAudioProfiles(Boolean nonPcm) {
        List<AamAudioProfile> profiles = aamAudioProfileDao.getProfiles(nonPcm);
        return profiles.stream().map(this::profileToJson).collect(Collectors.toList());
    }

    private AamAudioProfileJson profileToJson(AamAudioProfile aamAudioProfile) {
        AamAudioProfileJson aamAudioProfileJson = new AamAudioProfileJson();
        aamAudioProfileJson.setId(aamAudioProfile.getId());
        aamAudioProfileJson.setName(aamAudioProfile.getName());
        return aamAudioProfileJson;
    }

    @Override
    @Transactional(isolation = Isolation.REPEATABLE_READ)
    @Retryable(value = SaveException.class, maxAttemptsExpression = "${spring.datasource.retry.maxattempts}",
            backoff = @Backoff(delayExpression = "${spring.datasource.retry.delayms}"), listeners = "retryLogger")
    public void cleanNetSourceEntries(Integer sourceId) {
        AamDevSource aamDevSource = aamDevSourceDao.getAamDevSource(sourceId);
        // Net source entries are keyed by the net source id, which is the source's propid, not the
        // source id.
        mediaNetSourceEntryDao.deleteAllWithSourceId(aamDevSource.getPropid());
    }

    /**
     * Lists the zone and device-sink source assignments for a category and the given zone types,
     * each paired with the full source from getSource. This costs one getSource call, with its own
     * queries, for each row. The sourceId text is parsed as an int; a null sourceId is passed to
     * getSource as null.
     */
    @Override
    public List<ZoneSourceGlobJson> getSourcesWithPriority(NetspkEAamSourceCategory category,
                                                           List<NetspkEAamZoneType> zoneTypes) {
        ZoneSourceGlobMapper mapper = new ZoneSourceGlobMapper();
        List<ZoneSourceGlobJson> sources =
                aamPropSourceDao.findZoneAndDevSinkSourcesGlobal(category.getCode(), zoneTypes).stream()
                        .map(ps -> mapper.asJson(ps, getSource(ps.getSourceId() != null ? Integer.valueOf(Integer.parseInt(ps.getSourceId())) : null)))
                        .collect(Collectors.toList());

        // precedingId is kept only when the previous entry has the same priority group, so the
        // order links never cross groups. For example, groups A, A, B leave the third entry's
        // precedingId null. The groups are compared with !=, that is by reference.
        for (int i = 1; i < sources.size(); i++) {
            if (sources.get(i - 1).getPriorityGroup() != sources.get(i).getPriorityGroup()) {
                sources.get(i).setPrecedingId(null);
            }
        }
        return sources;
    }

    /**
     * srcId is the id of a prop source, that is a source-to-zone or source-to-sink assignment, not
     * of a source. Exactly one of priorityGroup and precedingId must be given, and the prop must
     * be of type ZONE or DEV_SINK, otherwise the request fails with status 400. A group is turned
     * directly into a priority. A preceding id places the source right after that entry by halving
     * the gap between priorities.
     */
    @Override
    @Transactional(isolation = Isolation.SERIALIZABLE)
    @Retryable(value = SaveException.class, maxAttemptsExpression = "${spring.datasource.retry.maxattempts}",
            backoff = @Backoff(delayExpression = "${spring.datasource.retry.delayms}"), listeners = "retryLogger")
    public void changeSourcePriority(int srcId,
                                     SourcePriorityGroup priorityGroup, Integer precedingId) {
        log.debug("Changing priority of source {} to priority group {} or preceding ID={}",
                srcId, priorityGroup, precedingId);
        AamPropSource propSource = aamPropSourceDao.findById(srcId)
                .orElseThrow(() ->
                        new AxisErrorException(prepareAxisErrorResponse(
                                ZoneExceptionCodes.AXIS_AAM_ZONE_SOURCE_NOT_EXISTS,
                                HttpStatus.BAD_REQUEST.value(), srcId)));
        AamDevSource aamSource = aamDevSourceDao.getAamDevSource(propSource.getSourceid());
        AamProp aamProp = aamPropDao.loadPropById(propSource.getPropid());
        propSource.setSource(aamSource);
        propSource.setAamProp(aamProp);
        // The first check fails when both parameters are null, and the second when both are set.
        // Together they require exactly one.
        new Validator("Source priority change")
                .check(!Objects.isNull(priorityGroup) || !Objects.isNull(precedingId), "",
                        "Only one query parameter (either priorityGroup, or precedingId) may be NULL")
                .check(!Objects.nonNull(priorityGroup) || !Objects.nonNull(precedingId), "",
                        "One of the query parameters must be NULL (either priorityGroup, or precedingId)")
                .check(Arrays.asList(NetspkEAamPropType.ZONE.getCode(),
                        NetspkEAamPropType.DEV_SINK.getCode()).contains(propSource.getAamProp().getObjecttype()),
                        "", "This prop source is not assigned to a zone.")
                .throwExceptionIfFailed(HttpStatus.BAD_REQUEST);
        // The category code comes from the source's category relation, so the source must have a
        // category. It limits both the halving and the renumbering to sources of that category.
        Integer categoryCode = propSource.getSource().getAamCategory().getType();

        if (Objects.nonNull(priorityGroup)) {
            Integer newPriority = sourcePriorityGroupService.newPriority(
                    priorityGroup, aamSource.getAamCategory().getTypeEnum());
            propSource.setPriority(newPriority);
        } else {
            PriorityComputationResult priorityComputationResult =
                    sourcePriorityGroupService.computePriorityByHalving(precedingId, categoryCode);
            // If there is no room between the neighbouring priorities, the category is renumbered
            // within the prop source's current group and the halving is tried once more. If it
            // fails again, the category is renumbered a second time and the request ends with
            // AXIS_AAM_PRIORITIES_RENUMBERED and status 503.
            if (priorityComputationResult.isNeedsRecompute()) {
                priorityGroup = SourcePriorityGroup.priorityGroup(propSource.getPriority());
                sourcePriorityGroupService.renumberPriorities(categoryCode, priorityGroup);
                priorityComputationResult =
                        sourcePriorityGroupService.computePriorityByHalving(precedingId, categoryCode);
                if (priorityComputationResult.isNeedsRecompute()) {
                    priorityGroup = SourcePriorityGroup.priorityGroup(propSource.getPriority());
                    sourcePriorityGroupService.renumberPriorities(categoryCode, priorityGroup);
                    throw new AxisErrorException(prepareAxisErrorResponse(
                            SourceExceptionCodes.AXIS_AAM_PRIORITIES_RENUMBERED,
                            HttpStatus.SERVICE_UNAVAILABLE.value()));
                }
            }
            propSource.setPriority(priorityComputationResult.getNewPriority());
        }
        // Saves the prop source with its new priority. The source and prop entities set on it
        // above serve the validation and the category lookup.
        aamPropSourceDao.createOrUpdateAamPropSource(propSource);
        log.info("Priority of source {} changed to priority group {} or preceding ID={}",
                srcId, priorityGroup, precedingId);
    }



    /**
     * Makes the zone assignments of a source match the request. Existing zones missing from the
     * request are deleted. Each requested zone must have a ZONE prop, or the request fails with
     * status 404. Its prop source is updated or created with the priority for its group, always
     * computed for the PAGING category.
     */
    @Override
    @Transactional(isolation = Isolation.SERIALIZABLE)
    @Retryable(value = SaveException.class, maxAttemptsExpression = "${spring.datasource.retry.maxattempts}",
            backoff = @Backoff(delayExpression = "${spring.datasource.retry.delayms}"), listeners = "retryLogger")
    public void assignToZone(int sourceId, SourceZoneJson sourceZone) {
        // The existing zones are read through getSourceZones, which lists the zone ids from the
        // source's prop sources.
        List<Integer> existingZoneIds = getSourceZones(sourceId).getSourceZonePriority().stream()
                .map(SourceZonePriorityJson::getZoneId)
                .toList();
        List<Integer> receivedZoneIds = sourceZone.getSourceZonePriority().stream()
                .map(SourceZonePriorityJson::getZoneId)
                .toList();
        for (int zoneId : existingZoneIds) {
            if (!receivedZoneIds.contains(zoneId)) {
                aamPropSourceDao.delete(sourceId, zoneId);
            }
        }
        for (SourceZonePriorityJson szp : sourceZone.getSourceZonePriority()) {
            int zoneId = szp.getZoneId();
            int propId = checkPropAndGetId(zoneId);
            Integer priority = sourcePriorityGroupService.newPriority(
                    szp.getPriorityGroup(), NetspkEAamSourceCategory.PAGING);

            AamPropSource aamPropSource = new AamPropSource();
            // Only the first prop source for this source and zone prop is updated. When there is
            // none, a new one is created with source id, prop id and priority.
            List<AamPropSource> aamPropSourceList = aamPropSourceDao.findByDevSourceAndProp(sourceId, propId);
            if (!aamPropSourceList.isEmpty()) {
                aamPropSource = aamPropSourceList.get(0);
                aamPropSource.setPriority(priority);

            } else {
                aamPropSource.setSourceid(sourceId);
                aamPropSource.setPropid(propId);
                aamPropSource.setPriority(priority);
            }
            int id = aamPropSourceDao.createOrUpdateAamPropSource(aamPropSource);
            log.info("Zone source assignment id={} created for zone {}", id, zoneId);
        }
    }

    /**
     * Maps each raw row to its zone id and the priority group derived from the stored numeric
     * priority. A source with no assignments gets an empty list.
     */
    @Override
    public SourceZoneJson getSourceZones(int sourceId) {
        List<AamPropSourceDao.SourceZonePriorityRaw> sourceZonePriorityRaws =
                aamPropSourceDao.findSourceZones(sourceId);
        SourceZoneJson sourceZoneJson = new SourceZoneJson();
        List<SourceZonePriorityJson> sourceZonePriorityJsonList = new ArrayList<>();

        for (AamPropSourceDao.SourceZonePriorityRaw raw : sourceZonePriorityRaws) {
            SourceZonePriorityJson sourceZonePriorityJson = new SourceZonePriorityJson();
            sourceZonePriorityJson.setZoneId(raw.getZoneId());
            sourceZonePriorityJson.setPriorityGroup(SourcePriorityGroup.priorityGroup(raw.getPriority()));
            sourceZonePriorityJsonList.add(sourceZonePriorityJson);
        }
        sourceZoneJson.setSourceZonePriority(sourceZonePriorityJsonList);
        return sourceZoneJson;
    }

    @Override
    @Transactional(isolation = Isolation.SERIALIZABLE)
    @Retryable(value = SaveException.class, maxAttemptsExpression = "${spring.datasource.retry.maxattempts}",
            backoff = @Backoff(delayExpression = "${spring.datasource.retry.delayms}"), listeners = "retryLogger")
    public void mergeSource(int sourceId, JsonMergePatch mergePatch) {
        SourceJson sourceJson = getSource(sourceId);
        SourceJson sourceMerged = applyMergeToSource(mergePatch, sourceJson);
        // The merged result must report a valid port, or the patch fails with PORT_INVALID and
        // status 422.
        if (!sourceMerged.isValidPort()) {
            throw new AxisErrorException(
                    prepareAxisErrorResponse(GeneralExceptionCodes.PORT_INVALID,
                            HttpStatus.UNPROCESSABLE_ENTITY.value()));
        }
        // Zone assignments cannot be changed by a patch: when the patch leaves contentZonesIds
        // set, both lists are sorted and must be equal. For example, [3, 1] against stored [1, 3]
        // passes, while [1, 4] fails with AXIS_AAM_SOURCEZONE_ASSIGN_FAILED.
        if (sourceMerged.getContentZonesIds() != null) {
            List<Integer> zoneIds = sourceJson.getContentZonesIds().stream()
                    .sorted()
                    .toList();
            if (!zoneIds.equals(sourceMerged.getContentZonesIds().stream().sorted().toList())) {
                throw new AxisErrorException(
                        prepareAxisErrorResponse(SourceExceptionCodes.AXIS_AAM_SOURCEZONE_ASSIGN_FAILED,
                                HttpStatus.UNPROCESSABLE_ENTITY.value()));
            }
        }
        updateSource(sourceId, sourceMerged);
    }

    /**
     * Returns the id of the ZONE prop for the zone. A zone without one fails with
     * AXIS_AAM_PROPERTIES_FOR_ZONE_NOT_FOUND and status 404.
     */
    private int checkPropAndGetId(int zoneId) {
        return aamPropDao.findByObjectIdAndObjectType(zoneId, NetspkEAamPropType.ZONE.getCode())
                .map(AamPropBase::getId)
                .orElseThrow(() -> new AxisErrorException(
                        prepareAxisErrorResponse(ZoneExceptionCodes.AXIS_AAM_PROPERTIES_FOR_ZONE_NOT_FOUND,
                                HttpStatus.NOT_FOUND.value(), zoneId)));
    }

    /**
     * Converts the SourceJson to a JSON-P structure through Jackson, applies the merge patch, and
     * converts the result back to SourceJson. Jackson's convertValue reports conversion failures
     * as IllegalArgumentException, which becomes a 400 response here.
     */
    private SourceJson applyMergeToSource(JsonMergePatch mergePatch, SourceJson sourceJson) {
        try {
            JsonValue merged = mergePatch.apply(objectMapper.convertValue(sourceJson, JsonStructure.class));
            return objectMapper.convertValue(merged, SourceJson.class);
        } catch (IllegalArgumentException e) {
            throw new ResponseStatusException(HttpStatus.BAD_REQUEST,
                    "JSON Merge Patch processing failed for a source", e);
        }
    }

    /**
     * A port counts as used when any RTP source listens on it, when a SIP stack config uses it as
     * its UDP port, or when it falls inside any RTP interface range, both ends included. For
     * example, with an interface range of 10000 to 20000, port 20000 is used and port 20001 is
     * not.
     */
    private boolean isPortUsed(int udpSourcePort) {
        return !aamRtpSourceDao.getByPort(udpSourcePort).isEmpty()
                || !sipStackCfgDao.getByUdpPort(udpSourcePort).isEmpty()
                || mediaRtpInterfaceDao.getAll().stream()
                .anyMatch(rtpInterface -> udpSourcePort >= rtpInterface.getUdpfrom()
                        && udpSourcePort <= rtpInterface.getUdpto());
    }
}
