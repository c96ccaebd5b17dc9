/*
 * Keeps a sink's zone membership rows (AamZoneSink) and its volume and mute, and reports what a
 * sink plays by joining the engine's statistics row with the sink and source records. Every write
 * method runs in one transaction, so the deletes and inserts of a zone move are committed together
 * or not at all. The class holds no state beyond the injected DAOs.
 */
package com.dortedex.aam.admin.service;

import static cz.nn.common.spring.web.error.ExceptionCodesUtils.prepareAxisErrorResponse;

import com.dortedex.aam.admin.api.json.SinkJson;
import com.dortedex.aam.admin.apiweb.v1.controller.sink.PlayingSinkJson;
import com.dortedex.aam.admin.apiweb.v1.controller.sink.SinkVolumePropJson;
import com.dortedex.aam.admin.db.model.sub.AamDevSink;
import com.dortedex.aam.admin.db.model.sub.AamDevSinkStat;
import com.dortedex.aam.admin.db.model.sub.AamDevSource;
import com.dortedex.aam.admin.db.model.sub.AamProp;
import com.dortedex.aam.admin.db.model.sub.AamZone;
import com.dortedex.aam.admin.db.model.sub.AamZoneSink;
import com.dortedex.aam.admin.error.ZoneExceptionCodes;
import com.dortedex.aam.admin.orm.dao.AamDevSinkDao;
import com.dortedex.aam.admin.orm.dao.AamDevSourceDao;
import com.dortedex.aam.admin.orm.dao.AamPropDao;
import com.dortedex.aam.admin.orm.dao.AamZoneBindDao;
import com.dortedex.aam.admin.orm.dao.AamZoneDao;
import com.dortedex.aam.admin.orm.dao.AamZoneSinkDao;
import com.dortedex.aam.admin.orm.dao.SinkStatDao;
import com.dortedex.aam.admin.util.EnumAUtil;
import com.dortedex.aam.admin.util.ZoneUtil;

import cz.nn.common.spring.web.error.AxisErrorException;
import cz.nn.common.spring.web.error.AxisErrorResponse;
import cz.nn.netspeaker.common.gen.enums.NetspkEAamDefaultBool;
import cz.nn.netspeaker.common.gen.enums.NetspkEAamPropType;
import cz.nn.netspeaker.common.gen.enums.NetspkEAamZoneType;

import java.util.List;
import java.util.Set;

import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * The sink's volume is aam_dev_sink.volume, its mute the DEV_SINK prop (made on first use).
 */
@Service
public class SinkServiceImpl implements SinkService {

    private final AamDevSinkDao aamDevSinkDao;
    private final AamZoneSinkDao aamZoneSinkDao;
    private final AamZoneDao aamZoneDao;
    private final AamZoneBindDao aamZoneBindDao;
    /**
     * Engine-written statistics; a null source id there is the only sign that the sink plays
     * nothing.
     */
    private final SinkStatDao sinkStatDao;
    private final AamDevSourceDao aamDevSourceDao;
    private final AamPropDao aamPropDao;

    public SinkServiceImpl(AamDevSinkDao aamDevSinkDao, AamZoneSinkDao aamZoneSinkDao, AamZoneDao aamZoneDao,
                           AamZoneBindDao aamZoneBindDao, SinkStatDao sinkStatDao, AamDevSourceDao aamDevSourceDao,
                           AamPropDao aamPropDao) {
        this.aamDevSinkDao = aamDevSinkDao;
        this.aamZoneSinkDao = aamZoneSinkDao;
        this.aamZoneDao = aamZoneDao;
        this.aamZoneBindDao = aamZoneBindDao;
        this.sinkStatDao = sinkStatDao;
        this.aamDevSourceDao = aamDevSourceDao;
        this.aamPropDao = aamPropDao;
    }

    @Override
    @Transactional
    public void assignSinkToZone(Integer zoneId, Integer sinkId) {
        // The result is discarded: the lookup is made so that an unknown sink fails with 404
        // before any zone row is touched.
        aamDevSinkDao.getAamDevSink(sinkId);
        AamZone zone = aamZoneDao.getAamZone(zoneId);
        // An unknown zone is a 404 that carries the zone id.
        if (zone == null) {
            throw new AxisErrorException(prepareAxisErrorResponse(ZoneExceptionCodes.AXIS_AAM_ZONE_NOT_FOUND,
                    HttpStatus.NOT_FOUND.value(), zoneId));
        }
        // Only physical zones take sinks through this call; any other type is a 400 that names
        // PHYSICAL as the expected type.
        if (zone.getTypeEnum() != NetspkEAamZoneType.PHYSICAL) {
            throw new AxisErrorException(prepareAxisErrorResponse(ZoneExceptionCodes.AXIS_AAM_ZONE_TYPE_INVALID,
                    HttpStatus.BAD_REQUEST.value(), zoneId, NetspkEAamZoneType.PHYSICAL));
        }
        // assignments to session zones stay
        List<Integer> physicalZoneIds = aamZoneDao.getSinkZones(sinkId).stream()
                .filter(sinkZone -> sinkZone.getTypeEnum() == NetspkEAamZoneType.PHYSICAL).map(AamZone::getId).toList();
        // Example: the sink is in physical zones 3 and 5 and session zone 9. Assigning it to 5
        // keeps the row for 5, deletes the row for 3 and leaves 9. Assigning it to 7 deletes 3 and
        // 5, and a row for 7 is inserted after the loop.
        boolean assigned = false;
        for (AamZoneSink zoneSink : aamZoneSinkDao.listBySinkId(sinkId)) {
            if (zoneId.equals(zoneSink.getZoneid()) && !assigned) {
                assigned = true;
            } else if (physicalZoneIds.contains(zoneSink.getZoneid())) {
                aamZoneSinkDao.delete(zoneSink.getId());
            }
        }
        // Inserts only when no row for the target zone was found, so repeating the call changes
        // nothing.
        if (!assigned) {
            AamZoneSink zoneSink = new AamZoneSink();
            zoneSink.setZoneid(zoneId);
            zoneSink.setSinkid(sinkId);
            aamZoneSinkDao.save(zoneSink);
        }
    }

    @Override
    @Transactional
    public void deleteSinkFromZone(Integer zoneId, Integer sinkId) {
        List<AamZoneSink> zoneSinks = aamZoneSinkDao.listBySinkId(sinkId).stream()
                .filter(zoneSink -> zoneId.equals(zoneSink.getZoneid())).toList();
        // Nothing to remove is reported as 404, not ignored.
        if (zoneSinks.isEmpty()) {
            throw new AxisErrorException(new AxisErrorResponse(
                    "Sink " + sinkId + " is not assigned to zone " + zoneId, HttpStatus.NOT_FOUND));
        }
        // Every row for the pair is removed, duplicates included.
        zoneSinks.forEach(zoneSink -> aamZoneSinkDao.delete(zoneSink.getId()));
    }

    @Override
    public SinkJson getSink(Integer sinkId) {
        AamDevSink aamDevSink = aamDevSinkDao.getAamDevSink(sinkId);
        SinkJson sinkJson = new SinkJson();
        sinkJson.setId(aamDevSink.getId());
        sinkJson.setName(aamDevSink.getName());
        sinkJson.setDeviceId(aamDevSink.getDevid());
        sinkJson.setOutputGain(aamDevSink.getOutputgain());
        // One zone brief per membership row, built by ZoneUtil from the zone and bind DAOs; a sink
        // in no zone gets an empty list.
        sinkJson.setZones(aamZoneSinkDao.listBySinkId(sinkId).stream()
                .map(zoneSink -> ZoneUtil.constructZoneBrief(zoneSink.getZoneid(), aamZoneDao, aamZoneBindDao))
                .toList());
        return sinkJson;
    }

    /**
     * Playing means the engine reports a source in the sink's statistics. The final volume is the
     * gain the engine applies.
     */
    @Override
    public PlayingSinkJson getSinkPlaying(Integer sinkId) {
        AamDevSinkStat stat = sinkStatDao.getSinkstat(sinkId);
        if (stat.getSourceid() == null) {
            throw new AxisErrorException(new AxisErrorResponse("Sink " + sinkId + " is not playing", HttpStatus.NOT_FOUND));
        }
        // This variant loads the sink's device for its name; a sink without a device gets a null
        // device name.
        AamDevSink aamDevSink = aamDevSinkDao.getAamDevSinkWithDev(sinkId);
        // The source comes from the statistics row, not from the zone assignments, so it is the
        // source named in the engine's report.
        AamDevSource aamDevSource = aamDevSourceDao.getAamDevSource(stat.getSourceid());

        PlayingSinkJson playingSinkJson = new PlayingSinkJson();
        playingSinkJson.setId(sinkId);
        playingSinkJson.setSinkName(aamDevSink.getName());
        playingSinkJson.setDeviceName(aamDevSink.getAamDev() == null ? null : aamDevSink.getAamDev().getName());
        playingSinkJson.setSourceId(aamDevSource.getId());
        playingSinkJson.setSourceName(aamDevSource.getName());
        playingSinkJson.setSourceType(aamDevSource.getTypeEnum());
        playingSinkJson.setCategory(aamDevSource.getAamCategory() == null ? null
                : aamDevSource.getAamCategory().getTypeEnum());
        // Calibration is the stored volume set through updateSinkVolume and final is the engine's
        // gain, so the two can differ.
        playingSinkJson.setCalibrationVolume(aamDevSink.getVolume());
        playingSinkJson.setFinalVolume(stat.getGain());
        // No prop row means mute was never set, reported as DEFAULT; otherwise EnumAUtil turns the
        // stored code into the enum.
        playingSinkJson.setMuted(aamDevSink.getAamProp() == null ? NetspkEAamDefaultBool.DEFAULT
                : EnumAUtil.getEnum(NetspkEAamDefaultBool.class, aamDevSink.getAamProp().getMute()));
        return playingSinkJson;
    }

    @Override
    @Transactional
    public void updateSinkVolume(Integer sinkId, SinkVolumePropJson sinkVolumePropJson) {
        // Loaded before either change, so an unknown sink fails before any write.
        AamDevSink aamDevSink = aamDevSinkDao.getAamDevSink(sinkId);
        // The sink row is saved only when a volume is given.
        if (sinkVolumePropJson.getVolume() != null) {
            aamDevSink.setVolume(sinkVolumePropJson.getVolume());
            aamDevSinkDao.updateAamDevSink(aamDevSink);
        }
        if (sinkVolumePropJson.getMuted() != null) {
            // The DEV_SINK prop keyed by the sink id is reused when it exists. Otherwise a new one
            // carrying the type and object id is built, so the save creates it: the first mute of
            // sink 12 creates the prop (DEV_SINK, 12), and later calls find and change that row.
            AamProp aamProp = aamPropDao.findByObjectIdAndObjectType(sinkId, NetspkEAamPropType.DEV_SINK.getCode())
                    .orElseGet(() -> {
                        AamProp newProp = new AamProp();
                        newProp.setObjecttypeEnum(NetspkEAamPropType.DEV_SINK);
                        newProp.setObjectid(sinkId);
                        return newProp;
                    });
            aamProp.setMute(sinkVolumePropJson.getMuted().getCode());
            aamPropDao.saveAamProp(aamProp);
        }
    }

    @Override
    @Transactional
    public void unassignSinks(Set<Integer> sinkIds) {
        // A null set is a no-op, and so is an empty one.
        if (sinkIds == null) {
            return;
        }
        for (Integer sinkId : sinkIds) {
            // Rows are deleted one by one by id, session-zone rows included.
            aamZoneSinkDao.listBySinkId(sinkId).forEach(zoneSink -> aamZoneSinkDao.delete(zoneSink.getId()));
        }
    }
}
