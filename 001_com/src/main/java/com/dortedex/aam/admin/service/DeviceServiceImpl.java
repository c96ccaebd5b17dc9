/*
 * Serves device listing, lookup, update and deletion by combining several DAOs. AamDisDevDao
 * supplies rows of discovered devices joined with their assigned record, and AamDevDao loads and
 * writes assigned devices with their sinks. The zone DAOs turn each sink's zone rows into brief
 * zone entries. Every listed or fetched row passes through toJson, and the public listing first
 * turns filter[...] parameters into an ObjectFilter for the same DAO query.
 */
package com.dortedex.aam.admin.service;

import com.dortedex.aam.admin.api.json.AamDevBucketJson;
import com.dortedex.aam.admin.api.json.AamDevJson;
import com.dortedex.aam.admin.api.json.AamDevSinkJson;
import com.dortedex.aam.admin.api.json.AssignedDevicesJson;
import com.dortedex.aam.admin.api.json.DeviceJson;
import com.dortedex.aam.admin.api.json.ZoneBriefJson;
import com.dortedex.aam.admin.apiweb.v1.controller.device.MissingItem;
import com.dortedex.aam.admin.apiweb.v1.controller.device.SpkStatusFilter;
import com.dortedex.aam.admin.db.model.sub.AamDev;
import com.dortedex.aam.admin.db.model.sub.AamDevAll;
import com.dortedex.aam.admin.db.model.sub.AamDevSink;
import com.dortedex.aam.admin.orm.dao.AamDevDao;
import com.dortedex.aam.admin.orm.dao.AamDisDevDao;
import com.dortedex.aam.admin.orm.dao.AamZoneBindDao;
import com.dortedex.aam.admin.orm.dao.AamZoneDao;
import com.dortedex.aam.admin.orm.dao.AamZoneSinkDao;
import com.dortedex.aam.admin.util.ObjectFilter;
import com.dortedex.aam.admin.util.ObjectFilterFactory;
import com.dortedex.aam.admin.util.ZoneUtil;

import cz.nn.netspeaker.common.gen.enums.NetspkEAamDevType;
import cz.nn.netspeaker.common.gen.enums.NetspkEAamStatus;

import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.MultiValueMap;

@Service
public class DeviceServiceImpl implements DeviceService {

    /**
     * The device's own values; sinks are not filled.
     */
    public static final Function<AamDevAll, DeviceJson> CONV_DEV_TO_JSON = aamDevAll -> {
        // Public and static, so it can be used without an instance of this service; the MAC is
        // read from stringid and the address from ipaddr.
        DeviceJson deviceJson = new DeviceJson();
        deviceJson.setMac(aamDevAll.getStringid());
        deviceJson.setName(aamDevAll.getName());
        deviceJson.setProductName(aamDevAll.getProductname());
        deviceJson.setIpAddress(aamDevAll.getIpaddr());
        deviceJson.setType(aamDevAll.getTypeEnum());
        deviceJson.setStatus(aamDevAll.getStatusEnum());
        deviceJson.setFwVersion(aamDevAll.getFwversion());
        return deviceJson;
    };

    /**
     * These two filters are not view columns. They go to the factory as a separate list, and the
     * public getDevices reads them directly from the request.
     */
    private static final String WITHOUT_ZONES_FILTER = "devices.withoutZones";
    private static final String MISSING_ITEM_FILTER = "devices.missingItem";

    /**
     * Public filter attributes; type and status are given by name.
     */
    private static final ObjectFilterFactory FILTER_FACTORY = new ObjectFilterFactory(
            Map.of("devices.mac", "da.stringid",
                    "devices.name", "da.name",
                    "devices.productName", "da.productname",
                    "devices.ipAddress", "da.ipaddr",
                    "devices.type", "da.type",
                    "devices.status", "da.status",
                    "devices.fwVersion", "da.fwversion"),
            Map.of("devices.type", input -> NetspkEAamDevType.valueOf("" + input).getCode(),
                    "devices.status", input -> NetspkEAamStatus.valueOf("" + input).getCode()),
            List.of(WITHOUT_ZONES_FILTER, MISSING_ITEM_FILTER));

    private final AamDevDao aamDevDao;
    private final AamDisDevDao aamDisDevDao;
    private final AamZoneSinkDao aamZoneSinkDao;
    private final AamZoneDao aamZoneDao;
    private final AamZoneBindDao aamZoneBindDao;

    public DeviceServiceImpl(AamDevDao aamDevDao, AamDisDevDao aamDisDevDao, AamZoneSinkDao aamZoneSinkDao,
                             AamZoneDao aamZoneDao, AamZoneBindDao aamZoneBindDao) {
        this.aamDevDao = aamDevDao;
        this.aamDisDevDao = aamDisDevDao;
        this.aamZoneSinkDao = aamZoneSinkDao;
        this.aamZoneDao = aamZoneDao;
        this.aamZoneBindDao = aamZoneBindDao;
    }

    @Override
    public Page<DeviceJson> getDevices(Pageable pageable, String query, SpkStatusFilter status, boolean withoutZones,
                                       MissingItem missingItem) {
        // The internal listing passes no ObjectFilter, so only the free text, status codes, zone
        // option and missing-item option narrow the result. Converting each row then loads sinks
        // for every assigned device on the page.
        return aamDisDevDao.getDevices(pageable, null, query, statusCodes(status), withoutZones, missingItem)
                .map(this::toJson);
    }

    @Override
    public Page<DeviceJson> getDevices(MultiValueMap<String, String> allRequestParams, Pageable pageable) {
        // The factory maps keys such as devices.type to view columns and turns type and status
        // names into codes; an unknown name throws IllegalArgumentException from valueOf.
        ObjectFilter filter = FILTER_FACTORY.extractFilter(allRequestParams, pageable);
        // parseBoolean gives false for a missing parameter and for any text other than true in any
        // case, so only filter[devices.withoutZones]=true limits the list.
        boolean withoutZones = Boolean.parseBoolean(allRequestParams.getFirst("filter[" + WITHOUT_ZONES_FILTER + "]"));
        String missingItem = allRequestParams.getFirst("filter[" + MISSING_ITEM_FILTER + "]");
        // The missing-item value must match a MissingItem constant name exactly, or valueOf
        // throws. Query and status codes are null because the ObjectFilter takes their place.
        return aamDisDevDao.getDevices(pageable, filter, null, null, withoutZones,
                missingItem == null ? null : MissingItem.valueOf(missingItem)).map(this::toJson);
    }

    @Override
    public DeviceJson getDevice(String mac) {
        return toJson(aamDisDevDao.getDevice(mac));
    }

    /**
     * Transactional, so the DAO's device and sink updates commit or roll back together.
     */
    @Override
    @Transactional
    public void updateDevices(AamDevBucketJson aamDevBucketJson, List<Integer> sinkIds) {
        // no MAC at all is answered like MACs of which none was discovered: 400
        aamDevDao.updateDevicesAndSinks(Objects.requireNonNullElse(aamDevBucketJson.getMacs(), List.of()),
                aamDevBucketJson.getOutputGain(), sinkIds);
    }

    /**
     * Only a device assigned to the system (with its sinks) can be updated, otherwise 404. A null
     * output gain changes nothing, as in the batch update.
     */
    @Override
    @Transactional
    public void updateDevice(String mac, AamDevJson aamDevJson, List<Integer> sinkIds) {
        AamDev aamDev = aamDevDao.getDeviceAndSinks(mac);
        // The dirty-field check keeps the stored name when the request named no name, while an
        // explicit null name is copied and clears it.
        if (aamDevJson.isDirtyField(AamDevJson.Fields.name)) {
            aamDev.setName(aamDevJson.getName());
        }
        // The gain is set on every loaded sink here; which sinks are written depends on sinkIds,
        // which is handed to updateDeviceWithSinks below.
        if (aamDevJson.isDirtyField(AamDevJson.Fields.outputGain) && aamDevJson.getOutputGain() != null) {
            aamDev.getDevSinks().forEach(sink -> sink.setOutputgain(aamDevJson.getOutputGain()));
        }
        aamDevDao.updateDeviceWithSinks(aamDev, sinkIds);
    }

    @Override
    @Transactional
    public void deleteDevices(AssignedDevicesJson assignedDevicesJson) {
        List<String> macs = assignedDevicesJson.getMacs();
        // A null or empty list returns without touching the database, so deleting nothing is not
        // an error.
        if (macs == null || macs.isEmpty()) {
            return;
        }
        aamDevDao.deleteDevicesAndSinks(macs);
    }

    /**
     * MANAGED stands for every status but UNMANAGED.
     */
    private static List<Integer> statusCodes(SpkStatusFilter status) {
        // null means no status filter and is passed on as a null code list.
        if (status == null) {
            return null;
        }
        if (status == SpkStatusFilter.MANAGED) {
            // MANAGED expands to the codes of every status except UNMANAGED, so any further
            // NetspkEAamStatus constant is included automatically.
            return Arrays.stream(NetspkEAamStatus.values()).filter(s -> s != NetspkEAamStatus.UNMANAGED)
                    .map(NetspkEAamStatus::getCode).toList();
        }
        // Any other filter value must share its name with a NetspkEAamStatus constant, or valueOf
        // throws IllegalArgumentException.
        return List.of(NetspkEAamStatus.valueOf(status.name()).getCode());
    }

    /**
     * An assigned device (the view gives it its aam_dev id, a discovered-only one a negative id)
     * also gets its sinks.
     */
    private DeviceJson toJson(AamDevAll aamDevAll) {
        DeviceJson deviceJson = CONV_DEV_TO_JSON.apply(aamDevAll);
        // A null id or an id of 0 or below marks a row without an aam_dev record; for such rows no
        // sink query runs and sinks stay unset.
        if (aamDevAll.getId() != null && aamDevAll.getId() > 0) {
            AamDev aamDev = aamDevDao.getDeviceAndSinksAndSources(aamDevAll.getId());
            // Sinks are sorted by ascending id, so the list order stays the same between calls
            // whatever order the DAO returns.
            deviceJson.setSinks(aamDev.getDevSinks().stream().sorted(Comparator.comparing(AamDevSink::getId))
                    .map(this::sinkToJson).toList());
        }
        return deviceJson;
    }

    /**
     * The stream is the address the sink receives, as the engine reports it in the sink's
     * statistics.
     */
    private AamDevSinkJson sinkToJson(AamDevSink aamDevSink) {
        AamDevSinkJson sinkJson = new AamDevSinkJson();
        sinkJson.setId(aamDevSink.getId());
        sinkJson.setOutputGain(aamDevSink.getOutputgain());
        // A sink without a statistics record gets a null stream instead of failing.
        sinkJson.setStream(aamDevSink.getAamDevSinkStat() == null ? null : aamDevSink.getAamDevSinkStat().getIpaddr());
        // Each sink costs one query for its zone rows plus one brief per zone, which ZoneUtil
        // builds from the zone and binding DAOs.
        List<ZoneBriefJson> zones = aamZoneSinkDao.listBySinkId(aamDevSink.getId()).stream()
                .map(zoneSink -> ZoneUtil.constructZoneBrief(zoneSink.getZoneid(), aamZoneDao, aamZoneBindDao))
                .toList();
        sinkJson.setZones(zones);
        // inZone is derived rather than stored: it is true exactly when at least one zone row was
        // found.
        sinkJson.setInZone(!zones.isEmpty());
        return sinkJson;
    }
}
