/*
 * Resolves and lists the targets exposed by the operational API: zones of physical or content
 * type, sites and device sinks. Each target is addressed by a string id made of a four-character
 * TargetType prefix and a database id. findTarget parses such an id and loads the matching entity
 * through the DAOs, and getOneTargets and patchOneTargets both build on it, while getTargets walks
 * every zone, site and device directly. Conversion to the Targets response shape goes through
 * TargetsUtil, except for sites. Reads run in the class-wide read-only transaction, and only
 * patching opens a writable one.
 */
package com.dortedex.aam.admin.operationalapi.targets;

import com.dortedex.aam.admin.db.model.sub.AamDev;
import com.dortedex.aam.admin.db.model.sub.AamDevSink;
import com.dortedex.aam.admin.db.model.sub.AamProp;
import com.dortedex.aam.admin.db.model.sub.AamSite;
import com.dortedex.aam.admin.db.model.sub.AamZone;
import com.dortedex.aam.admin.orm.dao.AamDevDao;
import com.dortedex.aam.admin.orm.dao.AamDevSinkDao;
import com.dortedex.aam.admin.orm.dao.AamPropDao;
import com.dortedex.aam.admin.orm.dao.AamRtpSourceDao;
import com.dortedex.aam.admin.orm.dao.AamSiteDao;
import com.dortedex.aam.admin.orm.dao.AamZoneDao;

import cz.nn.common.spring.web.error.AxisErrorException;
import cz.nn.netspeaker.common.gen.enums.NetspkEAamDefaultBool;
import cz.nn.netspeaker.common.gen.enums.NetspkEAamSinkType;
import cz.nn.netspeaker.common.gen.enums.NetspkEAamZoneType;

import javax.validation.Valid;

import java.util.ArrayList;
import java.util.List;

import lombok.AllArgsConstructor;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;

import static com.dortedex.aam.admin.error.OperateExceptionCodes.AXIS_AAM_CAN_NOT_DISABLE_RTP;
import static com.dortedex.aam.admin.error.OperateExceptionCodes.AXIS_AAM_DEFAULT_DEVICE_NOT_FOUND;
import static com.dortedex.aam.admin.error.OperateExceptionCodes.AXIS_AAM_TARGET_NOT_FOUND;
import static com.dortedex.aam.admin.error.OperateExceptionCodes.AXIS_AAM_TARGET_NO_PROPERTY;
import static com.dortedex.aam.admin.error.OperateExceptionCodes.AXIS_AAM_TARGET_ROOT_ZONE_PATCH;
import static cz.nn.common.spring.web.error.ExceptionCodesUtils.prepareAxisErrorResponse;
import static org.springframework.http.HttpStatus.BAD_REQUEST;
import static org.springframework.http.HttpStatus.INTERNAL_SERVER_ERROR;
import static org.springframework.http.HttpStatus.NOT_FOUND;
import static org.springframework.http.HttpStatus.NOT_IMPLEMENTED;

@Service
@Transactional(readOnly = true)
@AllArgsConstructor
public class TargetsService {

    /**
     * Zone types that getTargets lists; findTarget applies the same PHYSICAL-or-CONTENT rule
     * inline, so the two must be kept in step.
     */
    private static final List<NetspkEAamZoneType> zoneTypes = List.of(NetspkEAamZoneType.PHYSICAL, NetspkEAamZoneType.CONTENT);


    private final AamZoneDao aamZoneDao;
    private final AamPropDao aamPropDao;
    private final AamSiteDao aamSiteDao;
    private final AamDevDao aamDevDao;
    private final AamDevSinkDao aamDevSinkDao;
    private final AamRtpSourceDao aamRtpSourceDao;

    /**
     * Lookup used for reads, where the root zone is a valid result.
     */
    public Target findTarget(String targetId) {
        return findTarget(targetId, true);
    }
    /**
     * Never returns null: a short id, an unknown prefix, a non-numeric tail, or a missing or
     * filtered entity all throw a not-found AxisErrorException. The returned Target carries the
     * type, the table id and the one loaded entity that matches the type.
     */
    public Target findTarget(String targetId, boolean allowRootZone) {
        // target id = 4-character type prefix followed by the table id
        if (targetId.length() < 5)
            throw new AxisErrorException(prepareAxisErrorResponse(AXIS_AAM_TARGET_NOT_FOUND, NOT_FOUND.value(), targetId));
        // The length guard above keeps this substring in range and leaves at least one character
        // for the id. For example, a six-character id yields its first four characters as the
        // prefix and its last two, say "12", as table id 12.
        String prefix = targetId.substring(0, 4);
        TargetType type = null;
        // Linear scan over all TargetType constants; the first with an equal prefix wins, and no
        // match leaves type null.
        for (TargetType val : TargetType.values()) {
            if (val.getPrefix().equals(prefix)) {
                type = val;
                break;
            }
        }
        if (type == null)
            throw new AxisErrorException(prepareAxisErrorResponse(AXIS_AAM_TARGET_NOT_FOUND, NOT_FOUND.value(), targetId));
        int tableId;
        // Any parse failure, such as letters or a number beyond int range, is reported as target
        // not found rather than as a bad request.
        try {
            tableId = Integer.parseInt(targetId.substring(4));
        } catch (Exception e) {
            throw new AxisErrorException(prepareAxisErrorResponse(AXIS_AAM_TARGET_NOT_FOUND, NOT_FOUND.value(), targetId));
        }
        Target target = new Target();
        target.setType(type);
        target.setTableId(tableId);
        switch (type) {
            case ZONE:
                AamZone zone = aamZoneDao.getAamZoneWithChildren(tableId);
                // Zones of other types exist in the table but are not targets, so they fall
                // through to not found just like a missing row.
                if (zone != null && (zone.getTypeEnum() == NetspkEAamZoneType.PHYSICAL || zone.getTypeEnum() == NetspkEAamZoneType.CONTENT)) {
                    // patchOneTargets passes false here, so the root zone can be read but never
                    // patched; the root zone is fetched again for each such check.
                    if (!allowRootZone && zone.getId().equals(aamZoneDao.getRootZone().getId()))
                        throw new AxisErrorException(prepareAxisErrorResponse(AXIS_AAM_TARGET_ROOT_ZONE_PATCH, BAD_REQUEST.value(), targetId));
                    target.setZone(zone);
                    return target;
                }
                break;
            case SITE:
                AamSite site = aamSiteDao.getAamSiteWithProp(tableId);
                if (site==null)
                    break;
                target.setSite(site);
                return target;
            case DEVICE:
                Integer def_devid = aamDevSinkDao.getDefaultDevId();
                // A negative id signals that no default device is configured, and this fails the
                // lookup of any device target, even a sink on another device.
                if (def_devid < 0) {
                    throw new AxisErrorException(prepareAxisErrorResponse(AXIS_AAM_DEFAULT_DEVICE_NOT_FOUND, NOT_FOUND.value()));
                }
                AamDevSink sink = aamDevSinkDao.getAamDevSinkWithDev(tableId);
                if (sink == null)
                    break;
                // The device is reloaded with its sinks and sources so that TargetsUtil.dev2Target
                // can derive the status and list the input sources.
                AamDev aamDev = aamDevDao.getDeviceAndSinksAndSources(sink.getDevid());
                sink.setAamDev(aamDev);
                // sinks of the default device are only exposed when they are RTP streams
                if (sink != null && sink.getAamDev() != null && (!def_devid.equals(sink.getAamDev().getId()) || sink.getType() == NetspkEAamSinkType.RTP.getCode())) {
                    target.setSink(sink);
                    return target;
                }
                break;
        }
        throw new AxisErrorException(prepareAxisErrorResponse(AXIS_AAM_TARGET_NOT_FOUND, NOT_FOUND.value(), targetId));
    }

    /**
     * Enabled is only ever set to true here, so with a missing or zero enable flag the target
     * keeps the value it already had. The sole child is always the root zone, which is queried on
     * every call, once per site in getTargets.
     */
    Targets site2Target(Targets target, AamSite site) {
        if (target == null)
            target = new Targets();
        target.setId(TargetType.SITE.getPrefix()+site.getId());
        target.setNiceName(site.getName());
        target.setType("site");
        if (site.getAamProp()!=null && site.getAamProp().getEnable()!=null && site.getAamProp().getEnable()!=0)
            target.setEnabled(true);
        AamZone aamZone = aamZoneDao.getRootZone();
        target.setChildren(List.of(TargetType.ZONE.getPrefix()+aamZone.getId()));
        return target;
    }

    void patchProp(String targetId, AamProp prop, TargetsModify modify, TargetType type) {
        if (prop == null)
            throw new AxisErrorException(prepareAxisErrorResponse(AXIS_AAM_TARGET_NO_PROPERTY, INTERNAL_SERVER_ERROR.value(), targetId));
        // An enabled zone is stored as DEFAULT rather than TRUE, while an enabled site stores
        // TRUE; disabling stores FALSE for both.
        if (modify.isEnabled() && type.equals(TargetType.ZONE)) {
            prop.setEnableEnum(NetspkEAamDefaultBool.DEFAULT);
        } else {
            prop.setEnableEnum(modify.isEnabled() ? NetspkEAamDefaultBool.TRUE : NetspkEAamDefaultBool.FALSE);
        }
        aamPropDao.saveAamProp(prop);
    }

    /**
     * Returns zones first, then sites, then sinks of non-default devices, then RTP sinks of the
     * default device. Devices with a null or empty sink list contribute nothing.
     */
    public List<Targets> getTargets() {
        List<AamZone> zones = aamZoneDao.getZones(zoneTypes);
        List<Targets> targets = new ArrayList<>();
        if (!zones.isEmpty()) {
            targets.addAll(zones.stream().map(zone -> TargetsUtil.zone2Target(null, zone)).toList());
        }
        List<AamSite> sites = aamSiteDao.getAamSites();
        if (!sites.isEmpty()) {
            targets.addAll(sites.stream().map(site -> site2Target(null, site)).toList());
        }
        // Checked after zones and sites are collected, so a missing default device fails the whole
        // listing with a server error and discards them.
        Integer def_devid = aamDevSinkDao.getDefaultDevId();
        if (def_devid < 0) {
            throw new AxisErrorException(prepareAxisErrorResponse(AXIS_AAM_DEFAULT_DEVICE_NOT_FOUND, INTERNAL_SERVER_ERROR.value()));
        }
        List<AamDev> devs = aamDevDao.getDevicesAndSinksAndSources();
        if (!devs.isEmpty()) {
            targets.addAll(devs.stream()
                    .filter(dev -> {
                        // Every sink of a non-default device becomes a target, whatever its type.
                        return dev.getDevSinks() != null && !dev.getDevSinks().isEmpty() && !def_devid.equals(dev.getId());
                    })
                    .flatMap(dev -> {
                        return dev.getDevSinks().stream().map(sink -> TargetsUtil.dev2Target(null, dev, sink));
                    })
                    .toList());
            // the default device contributes only its RTP sinks
            targets.addAll(devs.stream().filter(dev -> {
                        return dev.getDevSinks() != null && !dev.getDevSinks().isEmpty() && def_devid.equals(dev.getId());
                    })
                    .filter(dev -> {
                        return dev.getDevSinks().stream().anyMatch(sink -> sink.getType() == NetspkEAamSinkType.RTP.getCode());
                    })
                    .flatMap(dev -> {
                        return dev.getDevSinks().stream().filter(sink -> sink.getType() == NetspkEAamSinkType.RTP.getCode()).map(sink -> TargetsUtil.dev2Target(null, dev, sink));
                    }).toList());

        }
        return targets;
    }

    /**
     * Read path: the root zone is allowed, and the target is shaped by the same converters that
     * getTargets uses.
     */
    public Targets getOneTargets(@PathVariable @Valid String targetId) {
        Target t = findTarget(targetId);
        switch (t.getType()) {
            case ZONE:
                return TargetsUtil.zone2Target(null, t.getZone());
            case SITE:
                return site2Target(null, t.getSite());
            case DEVICE:
                return TargetsUtil.dev2Target(null, t.getSink().getAamDev(), t.getSink());
            default:
                throw new AxisErrorException(prepareAxisErrorResponse(AXIS_AAM_TARGET_NOT_FOUND, NOT_FOUND.value(), targetId));
        }
    }

    /**
     * Overrides the class-level read-only setting so the property and device updates can be
     * written.
     */
    @Transactional
    public void patchOneTargets(@PathVariable @Valid String targetId, @RequestBody @Valid TargetsModify modify) {
        // Passing false makes a root zone id fail with a bad request before anything is changed.
        Target t = findTarget(targetId, false);
        switch (t.getType()) {
            case ZONE:
                // Zones and sites keep their enablement in their property row, which patchProp
                // updates.
                patchProp(targetId, t.getZone().getAamProp(), modify, t.getType());
                return;
            case SITE:
                patchProp(targetId, t.getSite().getAamProp(), modify, t.getType());
                return;
            case DEVICE:
                // RTP sinks cannot be switched, so the request fails with not implemented.
                if (t.getSink().getType() == NetspkEAamSinkType.RTP.getCode()) {
                    throw new AxisErrorException(prepareAxisErrorResponse(AXIS_AAM_CAN_NOT_DISABLE_RTP, NOT_IMPLEMENTED.value(), targetId));
                }
                // Enablement lives on the owning device, so patching one sink id changes the
                // enabled state reported for every sink of that device.
                t.getSink().getAamDev().setEnable(modify.isEnabled());
                aamDevDao.updateDevice(t.getSink().getAamDev());
                return;
            default:
                throw new AxisErrorException(prepareAxisErrorResponse(AXIS_AAM_TARGET_NOT_FOUND, NOT_FOUND.value(), targetId));
        }

    }
}
