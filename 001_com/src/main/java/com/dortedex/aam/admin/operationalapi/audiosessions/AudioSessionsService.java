/*
 * Manages API audio sessions, each stored as a WEB_AUDIO_SESSION zone with a prop, bindings to
 * child zones and device sinks, and prop sources that link device sources to the zone at a
 * computed priority. Creation checks the request and builds the zone and its targets through
 * createAudioSession. It then builds a source for the session type (web endpoint for HTTP and WS,
 * SIP paging, or RTP) and links it through calculatePrioAndSave. Reading turns a zone back into a
 * session object by probing its sources in a fixed order. Playback attaches playlists as sources,
 * deletion removes type-specific rows before the zone, and status compares sink statistics with
 * the zone's start time or the next free priority.
 */
package com.dortedex.aam.admin.operationalapi.audiosessions;

import com.dortedex.aam.admin.api.json.SourcePriorityGroup;
import com.dortedex.aam.admin.apiweb.v1.controller.source.AudioCodecEnum;
import com.dortedex.aam.admin.db.model.base.AamDevSourceBase;
import com.dortedex.aam.admin.db.model.sub.AamCategory;
import com.dortedex.aam.admin.db.model.sub.AamDev;
import com.dortedex.aam.admin.db.model.sub.AamDevSink;
import com.dortedex.aam.admin.db.model.sub.AamDevSource;
import com.dortedex.aam.admin.db.model.sub.AamLibraryItem;
import com.dortedex.aam.admin.db.model.sub.AamPlaylist;
import com.dortedex.aam.admin.db.model.sub.AamPlaylistItem;
import com.dortedex.aam.admin.db.model.sub.AamProp;
import com.dortedex.aam.admin.db.model.sub.AamPropSource;
import com.dortedex.aam.admin.db.model.sub.AamRtpSource;
import com.dortedex.aam.admin.db.model.sub.AamRtpSourcePt;
import com.dortedex.aam.admin.db.model.sub.AamSite;
import com.dortedex.aam.admin.db.model.sub.AamWebEndpoint;
import com.dortedex.aam.admin.db.model.sub.AamZone;
import com.dortedex.aam.admin.db.model.sub.AamZoneBind;
import com.dortedex.aam.admin.db.model.sub.AamZoneSink;
import com.dortedex.aam.admin.db.model.sub.CctRoutersNumber;
import com.dortedex.aam.admin.db.model.sub.CctUsers;
import com.dortedex.aam.admin.error.LibraryExceptionCodes;
import com.dortedex.aam.admin.error.OperateExceptionCodes;
import com.dortedex.aam.admin.operationalapi.targets.DeviceWithSource;
import com.dortedex.aam.admin.operationalapi.targets.Target;
import com.dortedex.aam.admin.operationalapi.targets.TargetType;
import com.dortedex.aam.admin.operationalapi.targets.TargetsService;
import com.dortedex.aam.admin.orm.dao.AamCategoryDao;
import com.dortedex.aam.admin.orm.dao.AamDevDao;
import com.dortedex.aam.admin.orm.dao.AamDevSinkDao;
import com.dortedex.aam.admin.orm.dao.AamDevSourceDao;
import com.dortedex.aam.admin.orm.dao.AamDevSourceInputDao;
import com.dortedex.aam.admin.orm.dao.AamLibraryItemDao;
import com.dortedex.aam.admin.orm.dao.AamPlaylistDao;
import com.dortedex.aam.admin.orm.dao.AamPlaylistItemDao;
import com.dortedex.aam.admin.orm.dao.AamPropCategoryDao;
import com.dortedex.aam.admin.orm.dao.AamPropDao;
import com.dortedex.aam.admin.orm.dao.AamPropSourceDao;
import com.dortedex.aam.admin.orm.dao.AamRtpSourceDao;
import com.dortedex.aam.admin.orm.dao.AamRtpSourcePtDao;
import com.dortedex.aam.admin.orm.dao.AamSiteDao;
import com.dortedex.aam.admin.orm.dao.AamWebEndpointDao;
import com.dortedex.aam.admin.orm.dao.AamZoneBindDao;
import com.dortedex.aam.admin.orm.dao.AamZoneDao;
import com.dortedex.aam.admin.orm.dao.AamZoneSinkDao;
import com.dortedex.aam.admin.orm.dao.NetAddrRangeDao;
import com.dortedex.aam.admin.orm.dao.SinkStatDao;
import com.dortedex.aam.admin.orm.dao.SinkStatDaoImpl;
import com.dortedex.aam.admin.orm.dao.telephony.CctRouterNumberDao;
import com.dortedex.aam.admin.orm.dao.telephony.CctUserDao;
import com.dortedex.aam.admin.orm.dao.telephony.MediaRtpInterfaceDao;
import com.dortedex.aam.admin.orm.dao.telephony.SipStackCfgDao;
import com.dortedex.aam.admin.service.telephony.SipIntermediateService;
import com.dortedex.aam.admin.util.PortUtil;
import com.dortedex.aam.admin.util.PropCategoryUtil;
import com.dortedex.aam.admin.util.SourceUtil;

import cz.nn.common.spring.web.error.AxisErrorException;
import cz.nn.common.spring.web.error.ExceptionCodesUtils;
import cz.nn.common.spring.web.error.GeneralExceptionCodes;
import cz.nn.netspeaker.common.gen.enums.MediaEAudioCoding;
import cz.nn.netspeaker.common.gen.enums.NetspkEAamPropType;
import cz.nn.netspeaker.common.gen.enums.NetspkEAamSourceCategory;
import cz.nn.netspeaker.common.gen.enums.NetspkEAamSourceType;
import cz.nn.netspeaker.common.gen.enums.NetspkEAamZoneType;
import cz.nn.netspeaker.common.gen.enums.converter.SdpECryptoSuiteConverter;
import cz.nn.nnmapper.exception.NoRecordException;
import cz.nn.nnmapper.exception.SaveException;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;

import lombok.RequiredArgsConstructor;

import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@RequiredArgsConstructor
@Transactional(readOnly = true)
public class AudioSessionsService {

    /**
     * Zone types that getAudioSessions lists. Only WEB_AUDIO_SESSION is included, so ordinary
     * zones never appear as sessions.
     */
    private static final List<NetspkEAamZoneType> zoneTypes = List.of(NetspkEAamZoneType.WEB_AUDIO_SESSION);
    
    /**
     * Formats the zone start time for AudioSessionStatus as year-month-day and 24-hour time with
     * seconds, with no zone or offset.
     */
    static final DateTimeFormatter CUSTOM_FORMATTER = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    /**
     * All collaborators are final and injected through the Lombok-generated constructor. The
     * service keeps no mutable state between calls apart from what these DAOs persist.
     */
    private final AamSiteDao aamSiteDao;
    private final AamZoneDao aamZoneDao;
    private final AamPlaylistDao aamPlaylistDao;
    private final AamPlaylistItemDao aamPlaylistItemDao;
    private final AamLibraryItemDao aamLibraryItemDao;
    private final AamCategoryDao aamCategoryDao;
    private final AamPropDao aamPropDao;
    private final AamPropCategoryDao aamPropCategoryDao;
    private final AamZoneBindDao aamZoneBindDao;
    private final AamZoneSinkDao aamZoneSinkDao;
    private final AamDevSourceDao aamDevSourceDao;
    private final TargetsService targetsService;
    private final AamDevSinkDao aamDevSinkDao;
    private final AamPropSourceDao aamPropSourceDao;
    /**
     * Supplies per-sink playback statistics for a zone. Only getAudioSessionStatus reads it.
     */
    private final SinkStatDao aamDevSinkStatDao;
    /**
     * Passed to SourceUtil.preparePaging when a SIP session is created. No other method here uses
     * it.
     */
    private final SipIntermediateService sipIntermediateService;
    private final CctRouterNumberDao cctRouterNumberDao;
    private final AamDevSourceInputDao aamDevSourceInputDao;
    private final CctUserDao cctUserDao;
    private final AamRtpSourceDao aamRtpSourceDao;
    private final AamRtpSourcePtDao aamRtpSourcePtDao;
    private final SipStackCfgDao sipStackCfgDao; 
    private final MediaRtpInterfaceDao mediaRtpInterfaceDao;
    private final AamWebEndpointDao aamWebEndpointDao;
    private final NetAddrRangeDao netAddrRangeDao;
    private final AamDevDao aamDevDao;

    /**
     * Binds a child zone to the session zone. new_targets is both the duplicate guard and the list
     * of resolved targets that callers return. If a request names the same zone twice, the second
     * call finds its key already present and saves no second AamZoneBind row. The check covers
     * only this set, not bindings already in the database.
     */
    void addZone(int zoneId, int zoneChildId, HashSet<String> new_targets) {
        // The key uses the same zone prefix that prepareSessionCommon writes when it lists
        // targets, so request and response IDs have the same form.
        String tId = TargetType.ZONE.getPrefix() + zoneChildId;

        if (new_targets.contains(tId)) {
            // avoid duplicates
            return;
        }

        AamZoneBind zb = new AamZoneBind();

        zb.setChildid(zoneChildId);
        zb.setZoneid(zoneId);
        aamZoneBindDao.save(zb);

        // The key is added only after the save returns, so a failed save leaves the set without an
        // entry for a binding that was never stored.
        new_targets.add(tId);
    }

    /**
     * Same pattern as addZone, but stores an AamZoneSink row for a device sink and records the key
     * under the device prefix.
     */
    void addSink(int zoneId, int sinkId, HashSet<String> new_targets) {
        String tId = TargetType.DEVICE.getPrefix() + sinkId;

        if (new_targets.contains(tId)) {
            // avoid duplicates
            return;
        }

        AamZoneSink zs = new AamZoneSink();

        zs.setSinkid(sinkId);
        zs.setZoneid(zoneId);
        aamZoneSinkDao.save(zs);
        new_targets.add(tId);
    }

    /**
     * Resolves each target string through TargetsService and stores it as a zone binding or a sink
     * binding. Targets are handled in list order, and the first invalid one throws. Bindings saved
     * for earlier targets in the same call were already written by then.
     */
    void addTargets(int zoneId, List<String> targets, HashSet<String> new_targets) {

        for (String target : targets) {
            Target t = targetsService.findTarget(target);

            switch (t.getType()) {
                case ZONE:
                    // Only PHYSICAL and CONTENT zones may be nested. For example, naming another
                    // WEB_AUDIO_SESSION zone as a target fails with 400, and the error carries
                    // that zone's type and the target string.
                    if (t.getZone().getTypeEnum()!=NetspkEAamZoneType.PHYSICAL && t.getZone().getTypeEnum()!=NetspkEAamZoneType.CONTENT ) {
                        throw new AxisErrorException(
                                ExceptionCodesUtils.prepareAxisErrorResponse(
                                    OperateExceptionCodes.AXIS_AAM_CAN_NOT_ADD_DESTINATION,
                                    HttpStatus.BAD_REQUEST.value(), t.getZone().getTypeEnum(), target
                                )
                            );
                    }
                    addZone(zoneId, t.getTableId(), new_targets);
                    break;
                case DEVICE:
                    addSink(zoneId, t.getTableId(), new_targets);
                    break;
                case SITE:
                    // whole sites can not be added as targets
                    throw new AxisErrorException(
                            ExceptionCodesUtils.prepareAxisErrorResponse(
                                OperateExceptionCodes.AXIS_AAM_CAN_NOT_ADD_SITE,
                                HttpStatus.BAD_REQUEST.value(), target
                            )
                        );
                // Any other target type is skipped without error, so it neither fails the request
                // nor appears in new_targets.
                default:
                    break;
            }
        }
    }

    /**
     * The order of the probes matters. RTP session sources are named with the "API audio session
     * RTP " prefix, which also matches the SIP name test, so RTP must be checked first. SIP
     * sources may carry a monitor id, which would also satisfy the two-way test, so SIP comes
     * before two-way. A zone that matches none of them is reported as HTTP. Each probe queries the
     * database again.
     */
    public AudioSessionBaseType zone2Session(AamZone zone) {
        if (isRTPSession(zone)) {
            return zone2SessionRTP(zone);
        } else if (isSIPSession(zone)) {
            return zone2SessionSIP(zone);
        } else if (isTwoWaySession(zone)) {
            return zone2SessionTwoWay(zone);
        }
        return zone2SessionHTTP(zone);
    }

    /**
     * Builds a WS reply. The type is set before the common fields are filled. Holdup and duplex
     * device are read from the sources linked to the zone's prop.
     */
    private AudioSessionBaseType zone2SessionTwoWay(AamZone zone) {
        AudioSessionWS session = new AudioSessionWS();

        session.setType("WS");
        // prepareSessionCommon returns the object it was given, so the cast back to the subclass
        // always holds.
        session = (AudioSessionWS) prepareSessionCommon(zone, session);

        session.setHoldup(extractHoldup(zone));
        session.setDuplexDevice(extractDuplexDevice(zone));
        return session;
    }

    /**
     * Loads every device source linked to the zone's prop and keeps the first one that has a
     * monitor id. That monitor id names another device source, whose device's sink becomes the
     * reported device. For example, a linked source with monitor id 12 that belongs to device 3
     * with sink 40 gives the device prefix plus 40 and the source prefix plus 12. Returns null
     * when no linked source has a monitor.
     */
    private DeviceWithSource extractDuplexDevice(AamZone zone) {
        DeviceWithSource deviceWithSource = null;
        AamProp aamProp = aamPropDao.loadPropByZone(zone.getId());

        // The prop from loadPropByZone is dereferenced without a check, so the zone is expected to
        // have a prop. Only the list of prop sources is tested for null.
        List<AamPropSource> propSources = aamPropSourceDao.findByPropId(aamProp.getId());
        if (propSources != null) {
            List<AamDevSource> devSources = propSources.stream()
                    .map(propSource -> aamDevSourceDao.getAamDevSource(propSource.getSourceid())).toList();

            List<AamDevSource> devSourcesWithMonitor = devSources.stream().filter(devSource -> devSource.getMonitorid() != null).toList();
            if ( !devSourcesWithMonitor.isEmpty() ) {
                deviceWithSource = new DeviceWithSource();
                // The first matching source is looked up again by its monitor id to find the
                // device that owns the monitored input.
                AamDevSource aamDevSource = aamDevSourceDao.getAamDevSource(devSourcesWithMonitor.get(0).getMonitorid());
                AamDevSink aamDevSink = aamDevSinkDao.getByDevId(aamDevSource.getDevid());
                deviceWithSource.setId(TargetType.DEVICE.getPrefix()+aamDevSink.getId());
                deviceWithSource.setSourceId(TargetType.DEVICE_SOURCE.getPrefix()+devSourcesWithMonitor.get(0).getMonitorid());
            }
        }
        return deviceWithSource;
    }


    /**
     * Runs the same queries as extractDuplexDevice. A zone counts as two-way as soon as any source
     * linked to its prop has a monitor id.
     */
    private boolean isTwoWaySession(AamZone zone) {
        AamProp aamProp = aamPropDao.loadPropByZone(zone.getId());

        List<AamPropSource> propSources = aamPropSourceDao.findByPropId(aamProp.getId());
        if (propSources != null) {
            List<AamDevSource> devSources = propSources.stream()
                    .map(propSource -> aamDevSourceDao.getAamDevSource(propSource.getSourceid())).toList();

            List<AamDevSource> devSourcesWithMonitor = devSources.stream().filter( devSource -> devSource.getMonitorid() != null).toList();
            if ( devSourcesWithMonitor != null && !devSourcesWithMonitor.isEmpty()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Maps the zone's RTP source to an RTP reply, including codecs, port, multicast group and
     * encryption. Returns null if no RTP source is found. zone2Session only gets here after
     * isRTPSession succeeded, which repeats the same lookup.
     */
    private AudioSessionRTP zone2SessionRTP(AamZone zone) {
        AudioSessionRTP result = null;
        AamRtpSource aamRtpSource = getRTPSessionSource(zone);

        if (aamRtpSource != null) {
            AudioSessionRTP session = new AudioSessionRTP();

            session.setType("RTP");
            session.setCodecs(prepareCodecs(aamRtpSource.getPayloadTypes()));
            session.setPort(aamRtpSource.getPort());
            String masterKeyStr = null;
            if (aamRtpSource.getMasterkey() != null) {
                // Base64-encodes the stored key bytes. This reverses the decoding in
                // createRtpSession, so a client gets back the same key text it sent. A null key
                // stays null.
                masterKeyStr = Base64.getEncoder().encodeToString(aamRtpSource.getMasterkey());
            }
            session.setEncryption(
                    new AudioSessionRTPEncryption(
                            aamRtpSource.getEncryption(),
                            new SdpECryptoSuiteConverter().convertToEntityAttribute(aamRtpSource.getCryptosuite()),
                            masterKeyStr)
            );
            session.setMulticastGroup(aamRtpSource.getMcastgroup());
            result = (AudioSessionRTP) prepareSessionCommon(zone, session);
        }

        return result;
    }

    /**
     * Turns each stored payload-type row into a codec entry in list order. The codec, channel
     * layout and sample rate are combined into an AudioCodecEnum, and the audio profile is then
     * looked up from that setting. The stored payload type number is copied as it is.
     */
    private List<AudioSessionRTPCodec> prepareCodecs(List<AamRtpSourcePt> payloadTypes) {
        List<AudioSessionRTPCodec> codecs = new ArrayList<>();

        payloadTypes.forEach(payloadType -> {
            AudioCodecEnum setting = AudioCodecEnum.fromData(
                    payloadType.getAudiopropCodecEnum(),
                    payloadType.getAudiopropChannellayoutEnum(),
                    payloadType.getAudiopropSamplerate()
            );
            codecs.add(new AudioSessionRTPCodec(
                    payloadType.getPayloadtype(),
                    AudioSessionRTPCodec.AudioProfile.valueOf(setting))
            );
        });
        return codecs;
    }

    private boolean isRTPSession(AamZone zone) {
        return getRTPSessionSource(zone) != null;
    }

    /**
     * Returns the RTP source behind the first linked RTP source whose prop id names an RTP source row,
     * or null. Each call queries again, so zone2Session looks up an RTP zone twice.
     */
    private AamRtpSource getRTPSessionSource(AamZone zone) {
        AamRtpSource result = null;
        List<AamPropSource> aamPropSources = aamPropSourceDao.findByZone(zone.getId());

        for (AamPropSource aamPropSource : aamPropSources) {
            // Both checks are needed before the lookup. A null prop id names no row. For non-RTP
            // sources the prop id points elsewhere, for example to a web endpoint or a playlist,
            // as prepareAamDevSource and playAudioSessionFile set it.
            if (aamPropSource.getSource().getPropid() == null
                    || aamPropSource.getSource().getTypeEnum() != NetspkEAamSourceType.RTP) {
                continue;
            }
            try {
                result = aamRtpSourceDao.getAamRtpSource(aamPropSource.getSource().getPropid());
                break;
            } catch (NoRecordException e) {
                // not an RTP source, try the next one
            }
        }

        return result;
    }

    /**
     * Reads the zone's prop sources once and passes the same list to both extractors, unlike the
     * two-way path, which queries again for each field.
     */
    private AudioSessionSIP zone2SessionSIP(AamZone zone) {
        AudioSessionSIP session = new AudioSessionSIP();

        session.setType("SIP");

        List<AamPropSource> aamPropSources = aamPropSourceDao.findByZone(zone.getId());

        session.setExtension(extractExtension(aamPropSources));
        session.setDuplexDevice(extractTalkbackDevice(aamPropSources));

        return (AudioSessionSIP) prepareSessionCommon(zone, session);
    }

    /**
     * Returns the router-number prefix of the first source that has the "API audio session " name
     * prefix and a CCT user with a router number. This is the same match deleteSIPPaging uses to
     * choose what to delete. Returns null when there is no such source or the list is empty.
     */
    private String extractExtension(List<AamPropSource> aamPropSources) {
        if (aamPropSources != null && !aamPropSources.isEmpty()) {
            for (AamPropSource aamPropSource : aamPropSources) {
                if (aamPropSource.getSource().getName()!=null && aamPropSource.getSource().getName().startsWith("API audio session ")
                && aamPropSource.getSource().getCctUser()!=null && aamPropSource.getSource().getCctUser().getCctRouterNumber()!=null) {
                    return aamPropSource.getSource().getCctUser().getCctRouterNumber().getPrefixnum();
                }
            }
        }

        return null;
    }

    /**
     * Picks the first linked source that has a monitor id. It reports that monitored source and
     * the sink of the device that owns it. Unlike extractDuplexDevice, it loads the source
     * together with its device and takes the device id from there. Returns null if no source is
     * monitored.
     */
    private DeviceWithSource extractTalkbackDevice(List<AamPropSource> aamPropSources) {
        if (aamPropSources != null && !aamPropSources.isEmpty()) {
            for (AamPropSource aamPropSource : aamPropSources) {
                if (aamPropSource.getSource().getMonitorid()!=null) {
                    DeviceWithSource deviceWithSource = new DeviceWithSource();
                    deviceWithSource.setSourceId(TargetType.DEVICE_SOURCE.getPrefix()+aamPropSource.getSource().getMonitorid());
                    AamDevSource devSource = aamDevSourceDao.getAamDevSourceWithDev(aamPropSource.getSource().getMonitorid());
                    AamDevSink devSink = aamDevSinkDao.getByDevId(devSource.getAamDev().getId());
                    deviceWithSource.setId(TargetType.DEVICE.getPrefix()+devSink.getId());

                    return deviceWithSource;
                }
            }
        }

        return null;
    }

    /**
     * Fallback mapping for zones that match none of the other probes. Only the holdup is added to
     * the common fields.
     */
    private AudioSessionHTTP zone2SessionHTTP(AamZone zone) {
        AudioSessionHTTP session = new AudioSessionHTTP();
        session.setType("HTTP");
        session = (AudioSessionHTTP) prepareSessionCommon(zone, session);
        session.setHoldup(extractHoldup(zone));
        return session;
    }

    /**
     * Follows each linked device source's prop id to a web endpoint. Sources with no endpoint row
     * are dropped, and the first endpoint's holdup time is returned. A zone with no web source
     * yields null, as does a null prop-source list.
     */
    private Integer extractHoldup(AamZone zone) {
        AamProp aamProp = aamPropDao.loadPropByZone(zone.getId());

        List<AamPropSource> propSources = aamPropSourceDao.findByPropId(aamProp.getId());
        List<AamWebEndpoint> aamWebEndpoints = null;
        if (propSources != null) {
            List<AamDevSource> devSources = propSources.stream()
                    .map(propSource -> aamDevSourceDao.getAamDevSource(propSource.getSourceid())).toList();
            aamWebEndpoints = devSources.stream().map(devSource -> getEndpointForDevSource(devSource))
                    .filter(Objects::nonNull).toList();
            return (aamWebEndpoints != null && !aamWebEndpoints.isEmpty()) ? aamWebEndpoints.get(0).getHolduptime() : null;
        }
        return null;
    }

    /**
     * Turns a missing endpoint into null so that extractHoldup can filter it out instead of
     * failing.
     */
    private AamWebEndpoint getEndpointForDevSource(AamDevSource aamDevSource) {
        try {
            return aamWebEndpointDao.getAamWebEndpoint(aamDevSource.getPropid());
        }catch (NoRecordException nre) {
            return null;
        }
    }

    /**
     * Fills the fields all session types share. The priority group name comes from the stored
     * group id, and the custom ID from the zone's client id. Targets list zone bindings first and
     * then sinks, so their order can differ from the order of the HashSet that creation replies
     * return.
     */
    private static AudioSessionBaseType prepareSessionCommon(AamZone zone, AudioSessionBaseType session) {
        session.setId(zone.getId().toString());
        session.setPrio(SourcePriorityGroup.getById(zone.getApipriority()).toString());

        List<String> targets = new ArrayList<>();

        targets.addAll(
            zone.getZoneBinds().stream().map(zb -> TargetType.ZONE.getPrefix() + zb.getChildid()).toList()
        );

        targets.addAll(
            zone.getZoneSinks().stream().map(zb -> TargetType.DEVICE.getPrefix() + zb.getSinkid()).toList()
        );

        session.setTargets(targets);
        session.setCustomId(zone.getClientid());

        return session;
    }

    /**
     * A zone with no linked sources is never a SIP session.
     */
    private boolean isSIPSession(AamZone zone) {
        List<AamPropSource> aamPropSources = aamPropSourceDao.findByZone(zone.getId());

        if (aamPropSources != null && !aamPropSources.isEmpty()) {
            return hasSIPSessionSource(aamPropSources);
        }

        return false;
    }

    /**
     * Decides on the first source whose name is not null. Later sources are not examined. For
     * example, if the first named source is "API web", the result is false even if a later source
     * has the session prefix.
     */
    private boolean hasSIPSessionSource(List<AamPropSource> aamPropSources) {
        for (AamPropSource aamPropSource : aamPropSources) {
            if (aamPropSource.getSource().getName() != null)
                return aamPropSource.getSource().getName().startsWith("API audio session ");
        }

        return false;
    }

    /**
     * Every failure is reported as 404 session-not-found: an ID that is not a number (for example
     * "abc"), a failing lookup, a null zone, or a zone of another type. As a result, ordinary
     * zones cannot be read, changed or deleted through these session methods.
     */
    AamZone getSession(String audioSessionId) {
        int id;
        try {
            id = Integer.parseInt(audioSessionId);
        } catch (Exception e) {
            throw new AxisErrorException(
                    ExceptionCodesUtils.prepareAxisErrorResponse(
                            OperateExceptionCodes.AXIS_AAM_SESSION_NOT_FOUND,
                            HttpStatus.NOT_FOUND.value(), audioSessionId
                    )
            );
        }

        AamZone zone;
        try {
            zone = aamZoneDao.getAamZoneWithChildren(id);
        } catch (Exception e) {
            throw new AxisErrorException(
                    ExceptionCodesUtils.prepareAxisErrorResponse(
                            OperateExceptionCodes.AXIS_AAM_SESSION_NOT_FOUND,
                            HttpStatus.NOT_FOUND.value(), audioSessionId
                    )
            );
        }

        if (zone != null && zone.getTypeEnum() == NetspkEAamZoneType.WEB_AUDIO_SESSION) {
            // OK
            return zone;
        }

        throw new AxisErrorException(
                ExceptionCodesUtils.prepareAxisErrorResponse(
                        OperateExceptionCodes.AXIS_AAM_SESSION_NOT_FOUND,
                        HttpStatus.NOT_FOUND.value(), audioSessionId
                )
        );
    }

    /**
     * Same checks as getSession, but the zone is looked up by its client-supplied custom ID and
     * failures use the custom-ID not-found code.
     */
    AamZone getSessionByCustomId(String customId) {
        AamZone zone;
        try {
            zone = aamZoneDao.getAamZoneWithChildrenByClientId(customId);
        } catch (Exception e) {
            throw new AxisErrorException(
                    ExceptionCodesUtils.prepareAxisErrorResponse(
                            OperateExceptionCodes.AXIS_AAM_SESSION_CUSTOM_NOT_FOUND,
                            HttpStatus.NOT_FOUND.value(), customId
                    )
            );
        }

        if (zone != null && zone.getTypeEnum() == NetspkEAamZoneType.WEB_AUDIO_SESSION) {
            // OK
            return zone;
        }

        throw new AxisErrorException(
                ExceptionCodesUtils.prepareAxisErrorResponse(
                        OperateExceptionCodes.AXIS_AAM_SESSION_CUSTOM_NOT_FOUND,
                        HttpStatus.NOT_FOUND.value(), customId
                )
        );
    }


    /**
     * Each zone goes through zone2Session, which issues several queries per zone, so the cost
     * grows with the number of sessions.
     */
    public List<AudioSessionBaseType> getAudioSessions() {
        List<AamZone> zones = aamZoneDao.getZones(zoneTypes);
        return zones.stream().map(this::zone2Session).toList();
    }

    public AudioSessionBaseType getAudioSession(String audioSessionId) {
        AamZone zone = getSession(audioSessionId);
        return zone2Session(zone);
    }

    /**
     * Creates the session zone and binds its targets. The zone is saved before its prop and
     * bindings are created, because both need its id. The resolved target IDs are written into
     * new_targets, which the caller passes in and later returns.
     */
    public AamZone createAudioSession(List<String> targets, 
                                        HashSet<String> new_targets, 
                                        String prio, String customId 
    ) {
        List<AamSite> sites = aamSiteDao.getAamSites();
        // A session needs a site. With none configured, creation fails with 500 rather than a
        // client error.
        if (sites == null || sites.isEmpty()) {
            throw new AxisErrorException(
                    ExceptionCodesUtils.prepareAxisErrorResponse(
                            OperateExceptionCodes.AXIS_AAM_SITE_NOT_FOUND,
                            HttpStatus.INTERNAL_SERVER_ERROR.value()
                    )
            );
        }
        
        // Every session is placed on the first site in the list returned by getAamSites.
        AamSite site = sites.get(0);

        SourcePriorityGroup eprio;
        // A missing priority defaults to LOW. A given value must exactly match a
        // SourcePriorityGroup constant name, because valueOf is case-sensitive. For example, "low"
        // is rejected with 400.
        if (prio == null) {
            eprio = SourcePriorityGroup.LOW;
        }
        else {
            try {
                eprio = SourcePriorityGroup.valueOf(prio);
            }
            catch(Exception e) {
                throw new AxisErrorException(
                    ExceptionCodesUtils.prepareAxisErrorResponse(
                        OperateExceptionCodes.AXIS_AAM_UNKNOWN_PRIORITY,
                        HttpStatus.BAD_REQUEST.value(), prio
                    )
                );
            }
        }

        AamZone zone = new AamZone();
        // The group's id is stored, not its name. prepareSessionCommon and calculatePrioAndSave
        // turn it back into the group with getById.
        zone.setApipriority(eprio.getId());
        zone.setSiteid(site.getId());
        zone.setName("API audio session");
        zone.setTypeEnum(NetspkEAamZoneType.WEB_AUDIO_SESSION);
        
        // custom ID is optional
        zone.setClientid(customId!=null?customId:null);
        // a duplicate custom ID makes the save fail
        try {
            aamZoneDao.save(zone);
        } catch (SaveException ex) {
            throw new AxisErrorException(
                        ExceptionCodesUtils.prepareAxisErrorResponse(
                            OperateExceptionCodes.AXIS_AAM_CUSTOM_ID_EXISTS,
                            HttpStatus.BAD_REQUEST.value()
                        )
                    );
        }

        // The prop is created after the zone has been saved. Session sources are later attached to
        // zone.getAamProp() in calculatePrioAndSave.
        PropCategoryUtil.createAndSaveProp(zone, aamPropDao, aamPropCategoryDao, aamCategoryDao);

        // If the caller passed null, a local set is used instead. The caller then cannot see the
        // resolved targets.
        if (new_targets == null) {
            new_targets = new HashSet<>();
        }

        addTargets(zone.getId(), targets, new_targets);
        
        return zone;
    }


    /**
     * Entry point for creating a typed session, in its own read-write transaction. The caller must
     * pass the subclass that matches the type string. For example, type "RTP" on an object that is
     * not an AudioSessionRTP throws ClassCastException when the object is cast.
     */
    @Transactional
    public AudioSessionBaseType createAudioSession(AudioSessionBaseType audioSession) {
        // The null check must come first. contains(null) on a List.of list throws
        // NullPointerException instead of returning false.
        if (audioSession.getType() == null || !allowedSessionTypes.contains(audioSession.getType())) {
            throw new AxisErrorException(
                    ExceptionCodesUtils.prepareAxisErrorResponse(
                            OperateExceptionCodes.AXIS_AAM_SESSION_TYPE_INVALID,
                            HttpStatus.BAD_REQUEST.value(), audioSession.getType()
                    )
            );
        }

        // Every session type needs at least one target. An empty list is rejected before any row
        // is written.
        if (audioSession.getTargets() == null || audioSession.getTargets().isEmpty()) {
            throw new AxisErrorException(
                    ExceptionCodesUtils.prepareAxisErrorResponse(
                            OperateExceptionCodes.AXIS_AAM_ONE_TARGET_MUST_BE_ADDED,
                            HttpStatus.BAD_REQUEST.value()
                    )
            );
        }

        AudioSessionBaseType result = null;

        // Every value allowed by allowedSessionTypes has a branch here. Adding a type to that list
        // also needs a branch, or the method returns null.
        if ("HTTP".equals(audioSession.getType())) {
            result = createHttpSession(audioSession);
        } else if ("SIP".equals(audioSession.getType())) {
            result = createSipSession((AudioSessionSIP) audioSession);
        }else if ("RTP".equals(audioSession.getType())) {
            result = createRtpSession((AudioSessionRTP) audioSession);
        }else if ("WS".equals(audioSession.getType())) {
            result = createTwowaySession((AudioSessionWS) audioSession);
        }

        return result;
    }

    /**
     * Builds and saves the RTP source, its payload types and a device source, and only then
     * creates the zone and links the source to it. A given port must not already be used by
     * another RTP source or by SIP or media RTP settings. It is then passed through
     * PortUtil.getValidRTPPort.
     */
    private AudioSessionBaseType createRtpSession(AudioSessionRTP audioSession) {
        AamRtpSource aamRtpSource = new AamRtpSource();
        if (audioSession.getPort()!=null) {
            if ( SourceUtil.isPortUsed(audioSession.getPort(), aamRtpSourceDao, sipStackCfgDao, mediaRtpInterfaceDao)) {
                throw AxisErrorException.reportInvalidValue("port", "Port occupied by other RTP source or by SIP settings");
            }
            Integer port = PortUtil.getValidRTPPort(audioSession.getPort(), netAddrRangeDao);
            aamRtpSource.setPort(port);
        }
        else {
            // Stores -1 in place of a port when the request gives none.
            aamRtpSource.setPort(-1);
        }
        aamRtpSource.setAd(Boolean.TRUE);
        aamRtpSource.setMcastgroup(audioSession.getMulticastGroup());
        // The group is used only when it has visible text. For example, "  " is stored as the
        // group but with the use flag false.
        aamRtpSource.setUsemcastgroup(audioSession.getMulticastGroup()!=null 
                                       && !audioSession.getMulticastGroup().isBlank());
        // If encryption is requested, it needs both an SRTP key and a cryptosuite, or the request
        // fails with 422. The two blocks after this check run whether encryption is on or off and
        // write the final suite and key. A missing suite becomes 0, and a key sent with encryption
        // off is still stored.
        if (audioSession.getEncryption()!=null) {
            aamRtpSource.setEncryption(audioSession.getEncryption().getEncrypted());
            if (audioSession.getEncryption().getEncrypted()) {
                if (audioSession.getEncryption().getSrtpKey()==null) {
                    throw new AxisErrorException(
                            ExceptionCodesUtils.prepareAxisErrorResponse(
                                OperateExceptionCodes.AXIS_AAM_SRTP_KEY_MISSING,
                                HttpStatus.UNPROCESSABLE_ENTITY.value()
                            )
                    );
                }
                if (audioSession.getEncryption().getCryptosuite() == null) {
                    throw new AxisErrorException(
                            ExceptionCodesUtils.prepareAxisErrorResponse(
                                OperateExceptionCodes.AXIS_AAM_CRYPTOSUITE_MISSING,
                                HttpStatus.UNPROCESSABLE_ENTITY.value()
                            )
                    );
                }
                aamRtpSource.setCryptosuite(audioSession.getEncryption().getCryptosuite().getCode());
                // The key must be standard Base64. Invalid text makes Base64.Decoder.decode throw
                // IllegalArgumentException.
                byte [] masterKeyByte = Base64.getDecoder().decode(audioSession.getEncryption().getSrtpKey());
                aamRtpSource.setMasterkey(masterKeyByte);
            }
            if (audioSession.getEncryption().getCryptosuite() != null) {
                aamRtpSource.setCryptosuite(audioSession.getEncryption().getCryptosuite().getCode());
            } else {
                aamRtpSource.setCryptosuite(0);
            }
            if (audioSession.getEncryption().getSrtpKey() != null) {
                byte [] masterKeyByte = Base64.getDecoder().decode(audioSession.getEncryption().getSrtpKey());
                aamRtpSource.setMasterkey(masterKeyByte);
            } else {
                aamRtpSource.setMasterkey(null);
            }
        }
        // The returned entity replaces the local one so that its generated id can be used below.
        // Any save failure is reported as an occupied port range.
        try {
             aamRtpSource = aamRtpSourceDao.saveAamRtpSource(aamRtpSource);
        }catch (SaveException e) {
            throw new AxisErrorException(
                ExceptionCodesUtils.prepareAxisErrorResponse(
                    OperateExceptionCodes.AXIS_AAM_PORT_RANGE_OCCUPIED,
                    HttpStatus.UNPROCESSABLE_ENTITY.value()
                )
            );
        }
        // Payload types are written after the save because they need the RTP source id.
        // updateRtpPayload first deletes any rows that exist for that id.
        updateRtpPayload(audioSession.getCodecs(), aamRtpSource.getId());
        AamDevSource aamDevSource = new AamDevSource();
        // This device source is passed to calculatePrioAndSave below, which reads its id to create
        // the link.
        SourceUtil.addRtpSource(aamDevSource, aamRtpSource.getId(), aamDevSourceDao, aamCategoryDao);

        HashSet<String> newTargets = new HashSet<>();
        // The zone and its targets are created only after the RTP rows exist. A bad target
        // therefore fails after those rows have been written within this transaction.
        AamZone zone = createAudioSession(audioSession.getTargets(), newTargets, audioSession.getPrio(), audioSession.getCustomId());
        audioSession.setId(zone.getId().toString());
        audioSession.setTargets(newTargets.stream().toList());

        calculatePrioAndSave(zone, aamDevSource);
        AudioSessionBaseType result = zone2Session(zone);
        // The targets from zone2Session, listed as zone binds then sinks, are replaced with the
        // resolved set so the reply lists exactly what this request added.
        result.setTargets(newTargets.stream().toList());

        return result;
    }

    /**
     * Prepares a SIP paging source through SourceUtil, which gives its prop id and category id. It
     * then creates the zone and sets an optional monitor from the duplex device. The device source
     * is saved before it is linked to the zone.
     */
    private AudioSessionBaseType createSipSession(AudioSessionSIP audioSession) {
        AamDevSource aamDevSource = new AamDevSource();
        Integer propId = SourceUtil.preparePaging(audioSession, aamDevSource, 
                                                sipIntermediateService, cctRouterNumberDao);
    
        Integer categoryId = SourceUtil.addPagingSource(aamDevSource, aamDevSourceDao, 
                                                          aamDevSourceInputDao, aamCategoryDao);
        HashSet<String> newTargets = new HashSet<>();
        AamZone zone = createAudioSession(audioSession.getTargets(), newTargets, 
                                                     audioSession.getPrio(), audioSession.getCustomId());
        
        audioSession.setId(zone.getId().toString());
        audioSession.setTargets(newTargets.stream().toList());

        aamDevSource.setPropid(propId);
        aamDevSource.setCategoryid(categoryId);

        if (audioSession.getDuplexDevice() != null) {
            if (audioSession.getDuplexDevice().getSourceId() != null) {
                // IDs have the form prefix_number, for example "dsc_12" gives 12. A value without
                // an underscore throws ArrayIndexOutOfBoundsException, and a non-numeric tail
                // throws NumberFormatException.
                String splitSrcId = audioSession.getDuplexDevice().getSourceId().split("_")[1];
                aamDevSource.setMonitorid(Integer.valueOf(splitSrcId));

                // If both IDs are given, the source must belong to the same device as the sink.
                // Otherwise validateSinkHasSource rejects the request.
                if (audioSession.getDuplexDevice().getId() != null) {
                    // Source and sink must match
                    validateSinkHasSource(audioSession.getDuplexDevice().getId(),
                                  audioSession.getDuplexDevice().getSourceId());

                }
            } else if (audioSession.getDuplexDevice().getId() != null) {

                String splitDevId = audioSession.getDuplexDevice().getId().split("_")[1];
                AamDevSink devSink = aamDevSinkDao.getAamDevSink(Integer.valueOf(splitDevId));

                AamDev aamDev = aamDevDao.getDeviceAndSinksAndSources(devSink.getDevid());
                if ( !(aamDev.getDevSources() == null || aamDev.getDevSources().isEmpty()) ) {
                    AamDevSource devSource = (AamDevSource) aamDev.getDevSources().get(0);
                    aamDevSource.setMonitorid(devSource.getId());
                }
            }
        }

        // Saved only now, so the prop id, category and monitor set above are all stored with the
        // source.
        aamDevSourceDao.saveAamDevSource(aamDevSource);

        calculatePrioAndSave(zone, aamDevSource);
        AudioSessionBaseType result = zone2Session(zone);
        result.setTargets(newTargets.stream().toList());

        return result;
    }

    /**
     * Compares the device ids behind a source ID and a sink ID. For example, "dsc_12" on device 3
     * and a sink ID on device 5 fail with 400, and the error names both IDs.
     */
    private void validateSinkHasSource(String devId, String sourceId) {
        String splitSrcId = sourceId.split("_")[1];
        String splitSinkId = devId.split("_")[1];

        AamDevSource devSource = aamDevSourceDao.getAamDevSourceWithDev(Integer.valueOf(splitSrcId));
        AamDevSink devSink = aamDevSinkDao.getAamDevSink(Integer.valueOf(splitSinkId));

        if ( !devSource.getDevid().equals(devSink.getDevid()) ) {
            throw new AxisErrorException(
                    ExceptionCodesUtils.prepareAxisErrorResponse(
                            OperateExceptionCodes.AXIS_AAM_SESSION_MISMATCHED_DSC,
                            HttpStatus.BAD_REQUEST.value(), sourceId, devId
                    )
            );
        }
    }

    /**
     * Finds the lowest priority used in the API default category within the zone's priority group.
     * The new source gets the slot prevPriority gives before that one. If no slot is left, the
     * group is renumbered and the search repeats once. If the second try also finds nothing, the
     * link is saved with a null priority.
     */
    public void calculatePrioAndSave(AamZone zone, AamDevSource aamDevSource) {
        SourcePriorityGroup priorityGroup = SourcePriorityGroup.getById(zone.getApipriority());
        Integer priority = null;

        // if the priority group is exhausted, renumber it once and try again
        for (int i = 0; i < 2; i++) {
            priority = aamPropSourceDao.findLowestPriorityByCategoryAndPriorityGroup(apiDefaultCategory,
                    priorityGroup);
            priority = SourcePriorityGroup.prevPriority(priorityGroup, priority).orElse(null);
            if (priority != null)
                break;
            // Renumbering is keyed by the category code, while the search takes the category enum.
            // Both refer to apiDefaultCategory.
            aamPropSourceDao.renumberPriorities(apiDefaultCategory.getCode(), priorityGroup);
        }

        // assign the source to the session
        AamPropSource propSource = new AamPropSource();
        // The zone must already have its prop, as created by createAudioSession, or this
        // dereference fails.
        propSource.setPropid(zone.getAamProp().getId());
        propSource.setSourceid(aamDevSource.getId());
        propSource.setPriority(priority);
        aamPropSourceDao.saveAamPropSource(propSource);
    }

    /**
     * Creates the zone, a web endpoint and a WEB device source, then links the source. The reply
     * is the request object itself with id and targets filled in, not a fresh read of the zone.
     * The request must be an AudioSessionHTTP for the cast to hold.
     */
    private AudioSessionBaseType createHttpSession(AudioSessionBaseType audioSession) {
        HashSet<String> new_targets = new HashSet<>();
        AamZone zone = createAudioSession(audioSession.getTargets(), new_targets, 
                                          audioSession.getPrio(), audioSession.customId );
        // The category is looked up by the API default category code and passed as it is to
        // prepareAamDevSource.
        AamCategory category = aamCategoryDao.getByType(apiDefaultCategory.getCode());
        AamWebEndpoint aamWebEndpoint = prepareAamWebEndpoint( (AudioSessionHTTP) audioSession);
        AamDevSource devSource = prepareAamDevSource(aamWebEndpoint, category);
        calculatePrioAndSave(zone, devSource);
        audioSession.setId(zone.getId().toString());
        audioSession.setTargets(new_targets.stream().toList());

        return audioSession;
    }

    /**
     * Same steps as createHttpSession, plus a required monitor taken from the duplex device. The
     * source is linked before the monitor is chosen. A duplex-device error therefore happens after
     * the zone, endpoint, source and link were written in this transaction.
     */
    private AudioSessionBaseType createTwowaySession(AudioSessionWS audioSession) {
        HashSet<String> new_targets = new HashSet<>();
        AamZone zone = createAudioSession(audioSession.getTargets(), new_targets, 
                                          audioSession.getPrio(), audioSession.customId );
        AamCategory category = aamCategoryDao.getByType(apiDefaultCategory.getCode());
        AamWebEndpoint aamWebEndpoint = prepareAamWebEndpoint(audioSession);
        AamDevSource devSource = prepareAamDevSource(aamWebEndpoint, category);

        calculatePrioAndSave(zone, devSource);

        if (audioSession.getDuplexDevice() != null    ) {
            DeviceWithSource deviceWithSource = audioSession.getDuplexDevice();
            // Both IDs are parsed as prefix_number. An ID that is missing stays null, and one that
            // is malformed throws during parsing.
            Integer sinkId = deviceWithSource.getId() != null
                    ? Integer.valueOf(deviceWithSource.getId().split("_")[1]) : null;
            Integer srcId  = deviceWithSource.getSourceId() != null
                    ? Integer.valueOf(deviceWithSource.getSourceId().split("_")[1]) : null;
            
            // The source ID takes precedence. If a device ID is also given, it only checks that
            // the device owns that source. For example, a device with sources 12 and 13 combined
            // with source 14 fails with 422.
            if (srcId!=null) {
                // prefer DSC
                if (sinkId!=null) {
                    // Device ID is optional with source ID
                    AamDev aamDev = aamDevSinkDao.getAamDevSinkWithDev(sinkId).getAamDev();
                    List<Integer> devSrcIds = aamDev.getDevSources().stream().map(AamDevSourceBase::getId).toList();
                    if ( ! devSrcIds.contains(srcId)) {
                        throw new AxisErrorException(
                                ExceptionCodesUtils.prepareAxisErrorResponse(
                                        OperateExceptionCodes.AXIS_AAM_SESSION_MISMATCHED_DSC,
                                        HttpStatus.UNPROCESSABLE_ENTITY.value(), "dsc_"+srcId, "dev_"+sinkId
                                )
                        );
                    }
                }
                devSource.setMonitorid(srcId);
            } else {
                // With only a device ID, the device's first source becomes the monitor. A device
                // with no sources fails with 404 source-not-found, and an unknown sink ID fails
                // with 404 device-not-found.
                if (sinkId!=null) {
                    try {
                        AamDev aamDevForMonitor = aamDevSinkDao.getAamDevSinkWithDev(sinkId).getAamDev();

                        if (aamDevForMonitor.getDevSources() == null || aamDevForMonitor.getDevSources().isEmpty()) {
                            throw new AxisErrorException(
                                    ExceptionCodesUtils.prepareAxisErrorResponse(
                                            OperateExceptionCodes.AXIS_AAM_SOURCE_FOR_DEVICE_NOT_FOUND,
                                            HttpStatus.NOT_FOUND.value(), "dev_" + sinkId
                                    )
                            );
                        } else {
                            AamDevSource devSourceMonitor = (AamDevSource) aamDevForMonitor.getDevSources().get(0);
                            devSource.setMonitorid(devSourceMonitor.getId());
                        }
                    }
                    catch(NoRecordException nre) {
                        throw new AxisErrorException(
                                ExceptionCodesUtils.prepareAxisErrorResponse(
                                        OperateExceptionCodes.AXIS_AAM_DEVICE_NOT_FOUND,
                                        HttpStatus.NOT_FOUND.value(), "dev_" + sinkId
                                )
                        );
                    }
                } else {
                    // A duplex device with neither ID is rejected with 422.
                    throw new AxisErrorException(
                            ExceptionCodesUtils.prepareAxisErrorResponse(
                                    OperateExceptionCodes.AXIS_AAM_DEVICE_EMPTY,
                                    HttpStatus.UNPROCESSABLE_ENTITY.value()
                            )
                    );
                }
            }
            
        }

        // The source was already saved once in prepareAamDevSource. This second save stores the
        // monitor id set above.
        aamDevSourceDao.saveAamDevSource(devSource);

        audioSession.setId(zone.getId().toString());
        audioSession.setTargets(new_targets.stream().toList());

        return audioSession;
    }

    /**
     * Every web endpoint is created with OPUS coding. The holdup is copied from the request and
     * may be null. The endpoint is saved before return so that its id can be used as the source's
     * prop id.
     */
    private AamWebEndpoint prepareAamWebEndpoint(AudioSessionWebEndpoint audioSession) {
        AamWebEndpoint aamWebEndpoint = new AamWebEndpoint();
        aamWebEndpoint.setAudiopropCodec(MediaEAudioCoding.OPUS.getCode());
        aamWebEndpoint.setHolduptime(audioSession.getHoldup());
        aamWebEndpointDao.save(aamWebEndpoint);
        return aamWebEndpoint;
    }

    /**
     * Builds a WEB source named "API web" whose prop id is the endpoint id.
     * getEndpointForDevSource follows this link back when a session is read. The source is saved
     * so that calculatePrioAndSave can use its id.
     */
    private AamDevSource prepareAamDevSource(AamWebEndpoint aamWebEndpoint, AamCategory category) {
        AamDevSource devSource = new AamDevSource();
        devSource.setTypeEnum(NetspkEAamSourceType.WEB);
        devSource.setName("API web");
        devSource.setPropid(aamWebEndpoint.getId());
        devSource.setCategoryid(category.getId());
        aamDevSourceDao.saveAamDevSource(devSource);

        return devSource;
    }

    /**
     * Deletes the playlist behind every PLAYSESSION source linked to the zone's prop. When
     * oneshot_delete is true and a PLAYONESHOT source is present, the zone itself is deleted too.
     * For example, stop (true) on a one-shot session removes its zone, while a normal replay
     * (false) only drops its playlists.
     */
    @Transactional
    public void deletePlayListFromZone(AamZone zone, boolean oneshot_delete) {
        boolean delete_zone = false;
        List<AamPropSource> props = aamPropSourceDao.findByPropId(zone.getAamProp().getId());
        for (AamPropSource prop : props) {
            NetspkEAamSourceType type = prop.getSource().getTypeEnum();
            if (type == NetspkEAamSourceType.PLAYONESHOT) {
                // delete zone only, if really one-shot playback
                delete_zone = oneshot_delete;
            }
            // only PLAYSESSION playlists are deleted here
            if (type != NetspkEAamSourceType.PLAYSESSION) {
                continue;
            }
            // For play sources the prop id is the playlist id, as playAudioSessionFile sets it.
            aamPlaylistDao.delete(prop.getSource().getPropid());
        }

        if (delete_zone) {
            aamZoneDao.deleteZone(zone.getId());
        }
    }

    /**
     * getSession only returns WEB_AUDIO_SESSION zones, so the source probes choose the branch. As
     * in zone2Session, RTP is tested before SIP because RTP source names also match the SIP name
     * prefix. Sessions that match neither have only their playlists removed. The zone is deleted
     * last in every case.
     */
    @Transactional
    public void deleteAudioSession(String audioSessionId) {
        AamZone zone = getSession(audioSessionId);

        if (zone.getTypeEnum() == NetspkEAamZoneType.WEB_AUDIO_SESSION && isRTPSession(zone)) {
            deleteRTPSession(zone);
        }else if (zone.getTypeEnum() == NetspkEAamZoneType.WEB_AUDIO_SESSION && isSIPSession(zone)) {
            deleteSIPPaging(zone);
        } else {
            // HTTP and WS sessions arrive here too. Only PLAYSESSION playlists are removed, and
            // the zone is left for the delete below.
            deletePlayListFromZone(zone, false);
        }

        aamZoneDao.deleteZone(zone.getId());
    }

    /**
     * Resolves the custom ID to a zone and then reuses deleteAudioSession by numeric ID, which
     * fetches the zone a second time.
     */
    @Transactional
    public void deleteAudioSessionByCustomId( String customId) {
        AamZone zone = getSessionByCustomId(customId);
        deleteAudioSession(String.valueOf(zone.getId()));
    }

    /**
     * Removes the router number, CCT user, prop source and device source of every SIP session
     * source, in that order.
     */
    private void deleteSIPPaging(AamZone zone) {
        List<AamPropSource> aamPropSources = aamPropSourceDao.findByZone(zone.getId());

        if (aamPropSources != null && !aamPropSources.isEmpty()) {
            for (AamPropSource aamPropSource : aamPropSources) {
                // Uses the same match as extractExtension, so every session reported with an
                // extension has those rows removed.
                if (aamPropSource.getSource().getName()!=null
                && aamPropSource.getSource().getName().startsWith("API audio session ")
                && aamPropSource.getSource().getCctUser()!=null
                && aamPropSource.getSource().getCctUser().getCctRouterNumber()!=null) {
                    CctRoutersNumber cctRoutersNumber = aamPropSource.getSource().getCctUser().getCctRouterNumber();
                    CctUsers cctUser = aamPropSource.getSource().getCctUser();
                    AamDevSource aamDevSource = aamPropSource.getSource();

                    cctRouterNumberDao.delete(cctRoutersNumber.getId());
                    cctUserDao.delete(cctUser.getId());
                    aamPropSourceDao.delete(aamPropSource.getId().intValue());
                    aamDevSourceDao.deleteAamDevSource(aamDevSource.getId());
                }
            }
        }
    }

    /**
     * For each source of RTP type with the "API audio session RTP " name prefix, it removes the
     * RTP source row named by the source's prop id and the prop-source link. Payload-type rows and
     * the device source row are not touched in this method.
     */
    private void deleteRTPSession(AamZone zone) {
        List<AamPropSource> aamPropSources = aamPropSourceDao.findByZone(zone.getId());

        if (aamPropSources != null && !aamPropSources.isEmpty()) {
            for (AamPropSource aamPropSource : aamPropSources) {
                if (aamPropSource.getSource().getName()!=null
                        && aamPropSource.getSource().getType().equals(NetspkEAamSourceType.RTP.getCode())
                        && aamPropSource.getSource().getName().startsWith("API audio session RTP ")) {
                    AamDevSource aamDevSource = aamPropSource.getSource();
                    aamRtpSourceDao.deleteAamRtpSource(aamDevSource.getPropid());
                    aamPropSourceDao.delete(aamPropSource.getId().intValue());
                }
            }
        }
    }

    /**
     * Replaces the session's playlist, or adds a one-shot one. Every file ID must be numeric and
     * exist in the library. The playlist, its items, a play source and its priority link are then
     * saved in that order. An error in any check throws after the earlier rows in this call were
     * already written.
     */
    public void playAudioSessionFile(AamZone zone, AudioSessionPlayFile files, boolean oneShot) {

        // at least one file ID is required
        if (files.getFileIds() == null || files.getFileIds().isEmpty()) {
            throw new AxisErrorException(
                    ExceptionCodesUtils.prepareAxisErrorResponse(
                            OperateExceptionCodes.AXIS_AAM_ONE_FILE_MUST_BE_SPECIFIED,
                            HttpStatus.BAD_REQUEST.value()
                    )
            );
        }

        // A one-shot play keeps the existing playlists. A normal play deletes them first, with
        // false so the zone is never deleted here.
        if (!oneShot) {
            // replace the current playlist of the session
            deletePlayListFromZone(zone, false);
        }

        AamPlaylist playlist = new AamPlaylist();

        // missing repeat means play once, repeat <= 0 means repeat endlessly
        if ((files.getRepeat() == null)) {
            playlist.setRepeatcount(1);
        } else if (files.getRepeat() <= 0) {
            playlist.setRepeatcount(-1);
        } else {
            playlist.setRepeatcount(files.getRepeat());
        }

        playlist.setShuffle(false);

        // Saved before the items so that each item can reference the playlist id.
        aamPlaylistDao.save(playlist);

        // Items are numbered from 1 in the order the IDs are given. Repeated IDs each get their
        // own item, so ["5","9","5"] gives sequences 1, 2 and 3.
        int seq = 1;

        // now, add all playlist items
        for (String fileId : files.getFileIds()) {
            int id;
            try {
                // A non-numeric ID is reported with the same 404 file-not-found as an ID with no
                // library item.
                id = Integer.parseInt(fileId);
            } catch (Exception e) {
                throw new AxisErrorException(
                        ExceptionCodesUtils.prepareAxisErrorResponse(
                                LibraryExceptionCodes.AXIS_AAM_FILE_NOT_FOUND_ID,
                                HttpStatus.NOT_FOUND.value(), fileId
                        )
                );
            }

            // test if file ID is valid
            AamLibraryItem item = aamLibraryItemDao.findById(id);

            if (item == null) {
                throw new AxisErrorException(
                        ExceptionCodesUtils.prepareAxisErrorResponse(
                                LibraryExceptionCodes.AXIS_AAM_FILE_NOT_FOUND_ID,
                                HttpStatus.NOT_FOUND.value(), fileId
                        )
                );
            }

            AamPlaylistItem playlistItem = new AamPlaylistItem();
            playlistItem.setFileid(id);
            playlistItem.setSequence(seq++);
            playlistItem.setPlaylistid(playlist.getId());

            aamPlaylistItemDao.saveItem(playlistItem);
        }

        // The category and default device are checked only after the playlist and items have been
        // saved. A missing one fails with 500.
        AamCategory cat = aamCategoryDao.getByType(AudioSessionsService.apiDefaultCategory.getCode());

        if (cat == null) {
            throw new AxisErrorException(
                ExceptionCodesUtils.prepareAxisErrorResponse(GeneralExceptionCodes.CATEGORY_NOT_FOUND,
                        HttpStatus.INTERNAL_SERVER_ERROR.value(), apiDefaultCategory)
            );
        }

        // A negative id from getDefaultDevId is treated as no default device. Beyond this check
        // the value is not read.
        Integer def_devid = aamDevSinkDao.getDefaultDevId();

        if (def_devid < 0) {
            throw new AxisErrorException(
                ExceptionCodesUtils.prepareAxisErrorResponse(OperateExceptionCodes.AXIS_AAM_DEFAULT_DEVICE_NOT_FOUND,
                        HttpStatus.INTERNAL_SERVER_ERROR.value())
            );
        }

        AamDevSource devSource = new AamDevSource();

        if (oneShot) {
            devSource.setTypeEnum(NetspkEAamSourceType.PLAYONESHOT);
            devSource.setName("API oneshot playlist");
        }
        else {
            devSource.setTypeEnum(NetspkEAamSourceType.PLAYSESSION);
            devSource.setName("API playlist");
        }
        
        // The playlist id becomes the source's prop id. deletePlayListFromZone follows this link
        // when it removes playlists.
        devSource.setPropid(playlist.getId());
        devSource.setCategoryid(cat.getId());

        aamDevSourceDao.saveAamDevSource(devSource);

        // The play source joins the session at the next free priority, like every other source
        // created here.
        calculatePrioAndSave(zone, devSource);
    }

    /**
     * Plays files on an existing session found by numeric ID, replacing its current playlists.
     */
    @Transactional
    public void playAudioSessionFile(String audioSessionId, AudioSessionPlayFile fileIds) {
        AamZone zone = getSession(audioSessionId);
        playAudioSessionFile(zone, fileIds, false);
    }

    /**
     * Stops playback with true. If the session has a one-shot source, this deletes the zone
     * itself, not only its playlists.
     */
    @Transactional
    public void stopAudioSessionFile(String audioSessionId) {
        AamZone zone = getSession(audioSessionId);
        deletePlayListFromZone(zone, true);
    }

    /**
     * Same as the ID-based play, with the session found by its custom ID.
     */
    @Transactional
    public void playAudioSessionFileByCustomId(String customId, AudioSessionPlayFile fileIds) {
        AamZone zone = getSessionByCustomId(customId);
        playAudioSessionFile(zone, fileIds, false);
    }

    /**
     * Same as the ID-based stop, with the session found by its custom ID, so it can also delete a
     * one-shot session's zone.
     */
    @Transactional
    public void stopAudioSessionFileByCustomId(String customId) {
        AamZone zone = getSessionByCustomId(customId);
        deletePlayListFromZone(zone, true);
    }

    /**
     * Creates a new session zone and plays the files once on it, without removing any playlist
     * first. The reply is built here instead of through zone2Session and is always typed "HTTP".
     * Its priority name comes from the stored group id.
     */
    @Transactional
    public AudioSessionBaseType playOneShotAudioSessionFile(AudioSessionOneShot oneshotPlay) {
        HashSet<String> new_targets = new HashSet<>();
        AamZone zone = createAudioSession(oneshotPlay.getTargets(), 
                                           new_targets, 
                                           oneshotPlay.getPrio(), oneshotPlay.getCustomId() );

        playAudioSessionFile(zone, oneshotPlay.getFiles(), true);

        AudioSessionBaseType audioSession = new AudioSessionBaseType();

        audioSession.setId(zone.getId().toString());
        audioSession.setTargets(new_targets.stream().toList());
        audioSession.setType("HTTP");
        audioSession.setPrio(SourcePriorityGroup.getById(zone.getApipriority()).toString());
        audioSession.setCustomId(oneshotPlay.getCustomId());

        return audioSession;
    }

    /**
     * Builds a fresh status object for a session found by numeric ID.
     */
    @Transactional
    public AudioSessionStatus getAudioSessionStatus(String audioSessionId) {
        AamZone zone = getSession(audioSessionId);
        return getAudioSessionStatus(zone, null);
    }

    /**
     * Fills the given status, or a new one when null. If the zone has a start time, it is playing:
     * a sink counts as available only when its statistics show this zone as the object it serves.
     * If the zone is not playing, the method computes the priority a new source would get and
     * marks a sink available when it is idle or its current priority is lower. For example, 300
     * against a sink at 200 is available, but against a sink at 300 it is not.
     */
    @Transactional
    public AudioSessionStatus getAudioSessionStatus(AamZone zone, AudioSessionStatus status) {
        boolean isPlaying = false;
        if (status == null) {
            status = new AudioSessionStatus();
        }
        LocalDateTime time = aamZoneDao.getZoneStarted(zone.getId());
        status.setId(Integer.toString(zone.getId()));
        
        if (time != null) {
            isPlaying = true;
            status.setPlaybackStarted(time.format(CUSTOM_FORMATTER));
        }

        status.setStatus( isPlaying ? AudioSessionStatus.AudioSessionEStatus.playing.toString() : AudioSessionStatus.AudioSessionEStatus.notPlaying.toString() );

        List<SinkStatDaoImpl.OpApiStats> sinks = aamDevSinkStatDao.getOpApiStats(zone.getId());

        List<String> availableDevices = new ArrayList<>();
        List<String> unavailableDevices = new ArrayList<>();
        // The empty lists are attached before the loop and then filled, so the status sees every
        // entry added below.
        status.setAvailableDevices(availableDevices);
        status.setUnavailableDevices(unavailableDevices);

        // Stays 0 while playing, since that branch compares zone ids rather than priorities.
        Integer priority = 0;

        if (!isPlaying) {
            SourcePriorityGroup priorityGroup = SourcePriorityGroup.getById(zone.getApipriority());
            // Repeats the first search of calculatePrioAndSave without renumbering. If
            // prevPriority gives nothing, the lowest used value itself is used for the comparison.
            priority = aamPropSourceDao.findLowestPriorityByCategoryAndPriorityGroup(
                    apiDefaultCategory, priorityGroup
            );
            Integer newPriority = SourcePriorityGroup.prevPriority(priorityGroup, priority).orElse(null);
            if (newPriority != null) {
                priority = newPriority;
            }
        }

        for (SinkStatDaoImpl.OpApiStats sink : sinks) {
            String devId = TargetType.DEVICE.getPrefix() + sink.getSinkId();

            if (isPlaying) {
                if (sink.getObjectTypeEnum() == NetspkEAamPropType.ZONE && sink.getObjectId().equals(zone.getId())) {
                    availableDevices.add(devId);
                } else {
                    unavailableDevices.add(devId);
                }
            } else {
                // A sink with no current source or no priority is treated as idle and therefore
                // available.
                if (sink.getSourceId() == null || sink.getPriority() == null) {

                    availableDevices.add(devId);
                } else if (priority > sink.getPriority()) {
                    availableDevices.add(devId);
                } else {
                    unavailableDevices.add(devId);
                }
            }
        }

        return status;

    }

    /**
     * Replaces the whole set of payload types for an RTP source, deleting the old rows first.
     * Dynamic profiles take their payload type from the request after a range check. Static
     * profiles take the number fixed in the codec setting, whatever the request sent. Format,
     * coding, channel layout and sample rate all come from the profile.
     */
    private void updateRtpPayload(List<AudioSessionRTPCodec> codecs, int rtpSourceId) {
        aamRtpSourcePtDao.deleteAllByRtpSourceId(rtpSourceId);
        for (AudioSessionRTPCodec codec : codecs) {
            AudioCodecEnum setting = codec.getAudioProfile().getCodecSetting();
            AamRtpSourcePt aamRtpSourcePt = new AamRtpSourcePt();
            aamRtpSourcePt.setSourceid(rtpSourceId);
            
            if (setting.isDynamicPayload()) {
                validateDynamicPayload(codec.getAudioProfile().name(),codec.getPayloadType());
                aamRtpSourcePt.setPayloadtype(codec.getPayloadType());
            }
            else {
                aamRtpSourcePt.setPayloadtype(setting.getPayloadType());
            }
            aamRtpSourcePt.setAudiopropSampleformat(codec.getAudioProfile().getSampleFormat().getCode());
            aamRtpSourcePt.setAudiopropCodecEnum(setting.getMediaEAudioCoding());
            aamRtpSourcePt.setAudiopropChannellayoutEnum(setting.getNetspkEChannelLayout());
            aamRtpSourcePt.setAudiopropSamplerate(setting.getSampleRate());
            aamRtpSourcePtDao.saveAamRtpSourcePt(aamRtpSourcePt);
        }
    }

    /**
     * Dynamic payload types must lie in the inclusive range 96 to 127, the dynamic range of RTP
     * payload types. For example, 100 passes, while 95 or 128 fails with 400 and the error names
     * the profile.
     */
    private void validateDynamicPayload(String codec, Integer payloadType) {
        if (payloadType < 96 || payloadType > 127) {
            throw new AxisErrorException(
                    ExceptionCodesUtils.prepareAxisErrorResponse(
                            OperateExceptionCodes.AXIS_AAM_RTP_INVALID_PAYLOAD_TYPE,
                            HttpStatus.BAD_REQUEST.value(), codec
                    )
            );

        }
    }

    /**
     * Every source this service creates is placed in the PAGING category, and priorities are
     * searched and renumbered within it. The field is public, so other classes can read which
     * category that is.
     */
    public static final NetspkEAamSourceCategory apiDefaultCategory = NetspkEAamSourceCategory.PAGING;
    /**
     * Session types createAudioSession accepts. Each entry needs a matching branch in its
     * dispatch, and the strings must match the type values set in the replies.
     */
    private static final List<String> allowedSessionTypes = List.of(
        "HTTP", 
        "SIP",
        "RTP",
        "WS"
    );
}
