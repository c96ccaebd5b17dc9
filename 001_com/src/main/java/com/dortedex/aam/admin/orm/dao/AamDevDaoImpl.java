/*
 * Reads and writes devices (aam_dev rows) together with their sinks, sink stats, sources,
 * discovery records, SIP users and accessories. Reads go through Relation descriptors that map the
 * base alias "d" and the joined aliases onto AamDev object graphs. Writes either save objects
 * through those descriptors or run SQL on a handle opened from dsConf. Device creation and
 * MAC-based updates are first checked against the discovered-device table aam_dis_dev, and new
 * devices get the site id from aamSiteDao.getPrivateLeaderSite(). The leader device found by the
 * global UUID is cached in a field until invalidateCache clears it.
 */
package com.dortedex.aam.admin.orm.dao;

import com.dortedex.aam.admin.api.json.DashboardDevicesData;
import com.dortedex.aam.admin.db.model.base.AamDevBase;
import com.dortedex.aam.admin.db.model.base.AamDisDevBase;
import com.dortedex.aam.admin.db.model.sub.AamDev;
import com.dortedex.aam.admin.db.model.sub.AamDevAccessory;
import com.dortedex.aam.admin.db.model.sub.AamDevAccessoryControl;
import com.dortedex.aam.admin.db.model.sub.AamDevSink;
import com.dortedex.aam.admin.db.model.sub.AamDevSinkStat;
import com.dortedex.aam.admin.db.model.sub.AamDevSource;
import com.dortedex.aam.admin.db.model.sub.AamDisDev;
import com.dortedex.aam.admin.db.model.sub.AamSite;
import com.dortedex.aam.admin.db.model.sub.SipStackRegistrar;
import com.dortedex.aam.admin.db.model.sub.SipStackUsers;
import com.dortedex.aam.admin.error.ServerExceptionCodes;

import cz.nn.common.spring.web.error.AxisErrorException;
import cz.nn.common.spring.web.error.ExceptionCodesUtils;
import cz.nn.netspeaker.common.gen.enums.NetspkEAamDevType;
import cz.nn.netspeaker.common.gen.enums.NetspkEAamStatus;
import cz.nn.nnmapper.DSConf;
import cz.nn.nnmapper.Relation;
import cz.nn.nnmapper.RsCommand;
import cz.nn.nnmapper.ToMany;
import cz.nn.nnmapper.ToOne;
import cz.nn.nnmapper.ToOnePrim;
import cz.nn.nnmapper.util.SqlCommandUtil;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.stream.Collectors;

import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Component;
import org.springframework.web.server.ResponseStatusException;

@Component
public class AamDevDaoImpl implements AamDevDao {

    /**
     * Source of every query and handle in this class; each write block opens its own handle and
     * closes it through try-with-resources.
     */
    private final DSConf dsConf;

    private final AamSiteDao aamSiteDao;
    private final AamGlobalPropDao aamGlobalPropDao;

    /**
     * Leader device from the first successful lookup; null means not loaded yet or cleared by
     * invalidateCache. A lookup that throws leaves it null, so the next call queries again.
     */
    private AamDev privateLeaderDevice;

    /**
     * SQL joins behind relationDevSinksSources; the aliases ds, adss, dsrc and add must match the
     * aliases declared there. All four are left joins, so a device with no sinks, stats, sources
     * or discovery record still comes back.
     */
    private final String devSinkSourceJoin = "left join aam_dev_sink ds on d.id=ds.devid " +
            "left join aam_dev_sink_stat adss on adss.sinkid = ds.id " +
            "left join aam_dev_source dsrc on d.id=dsrc.devid " +
            "left join aam_dis_dev add on d.stringid=add.stringid ";

    /**
     * Plain device relation under alias "d"; the hand-written clauses below filter on d.stringid,
     * d.sipuserid and d.id, so they depend on this alias.
     */
    private Relation<AamDev> relation = new Relation<>(AamDev.class).withAlias("d");

    /**
     * Device plus its sinks as a to-many list under alias "ds"; callers using selectMany supply a
     * join to aam_dev_sink named ds to fill it.
     */
    private Relation<AamDev> relationDevSinks = new Relation<>(AamDev.class).withAlias("d")
            .withJoins(new ToMany<>(AamDevSink.class).withAlias("ds"));

    /**
     * Device graph with its discovery record as a single child, sinks (each with one stat row) and
     * sources as lists; devSinkSourceJoin supplies the matching SQL.
     */
    private Relation<AamDev> relationDevSinksSources =
            new Relation<>(AamDev.class).withAlias("d")
                    .withJoins(
                            new ToOne<>(AamDisDev.class).withAlias("add"),
                                    new ToMany<>(AamDevSink.class).withAlias("ds")
                            .withJoins(
                                    new ToOne<>(AamDevSinkStat.class).withAlias("adss")
                            ),
                            new ToMany<>(AamDevSource.class).withAlias("dsrc")
                    );


    public AamDevDaoImpl(DSConf dsConf, AamSiteDao aamSiteDao, AamGlobalPropDao aamGlobalPropDao) {
        this.dsConf = dsConf;
        this.aamSiteDao = aamSiteDao;
        this.aamGlobalPropDao = aamGlobalPropDao;
    }

    @Override
    public List<AamDev> getDevices() {
        return relation.loadManyAll(dsConf);
    }

    @Override
    public List<AamDev> getDevicesAndSinks() {
        return relationDevSinks.loadManyAll(dsConf);
    }

    @Override
    public List<AamDev> getDevicesAndSinks(int siteId) {
        // Same graph as getDevicesAndSinks(), filtered on the siteid column.
        return relationDevSinks.loadManyByFields(dsConf, Map.of("siteid", siteId));
    }

    @Override
    public List<AamDev> getDevicesAndSinksAndSources() {
        // The join clause has no where part, so every device is returned with its sinks and
        // sources.
        return relationDevSinksSources.selectMany(dsConf, devSinkSourceJoin);
    }

    /**
     * Finds the device whose uuid equals the global property uuid. Zero matches throw
     * NO_PRIVATE_DEVICE_LEADER; two matches throw MULTIPLE_PRIVATE_DEVICE_LEADERS with the count
     * 2; exactly one is cached and returned.
     */
    @Override
    public AamDev getPrivateLeaderDevice() {
        if (privateLeaderDevice != null) {
            return privateLeaderDevice;
        }
        List<AamDev> aamDevs = relation.loadManyByFields(dsConf, Map.of("uuid", aamGlobalPropDao
                .getAamGlobalProp().getUuid()));
        // The duplicate check runs before the single-row case, so a second leader row is never
        // masked by returning the first.
        if (aamDevs.size() > 1) {
            throw new AxisErrorException(
                    ExceptionCodesUtils
                            .prepareAxisErrorResponse(ServerExceptionCodes.MULTIPLE_PRIVATE_DEVICE_LEADERS,
                                    HttpStatus.INTERNAL_SERVER_ERROR.value(), aamDevs.size()));
        }
        AamDev aamDev = null;
        if (aamDevs.size() == 1) {
            aamDev = aamDevs.get(0);
            privateLeaderDevice = aamDev;
            return aamDev;
        }
        // Reached only when the lookup found no row.
        throw new AxisErrorException(
                ExceptionCodesUtils
                        .prepareAxisErrorResponse(ServerExceptionCodes.NO_PRIVATE_DEVICE_LEADER,
                                HttpStatus.INTERNAL_SERVER_ERROR.value()));
    }

    /**
     * Zero matches on stringid give an empty Optional; more than one throws
     * MULTIPLE_DEVICES_SAME_MAC with the MAC, so a returned value is the single match.
     */
    @Override
    public Optional<AamDev> getDevice(String mac) {
        List<AamDev> aamDevs = relation.loadManyByFields(dsConf, Map.of("stringid", mac));
        if (aamDevs.size() == 0) {
            return Optional.empty();
        }
        if (aamDevs.size() > 1) {
            throw new AxisErrorException(
                    ExceptionCodesUtils
                            .prepareAxisErrorResponse(ServerExceptionCodes.MULTIPLE_DEVICES_SAME_MAC,
                                    HttpStatus.INTERNAL_SERVER_ERROR.value(), mac));
        }
        return Optional.of(aamDevs.get(0));
    }

    /**
     * Same rules as the MAC lookup, but a missing device gives null instead of an empty Optional.
     */
    @Override
    public AamDev getDevice(UUID uuid) {
        List<AamDev> aamDevs = relation.loadManyByFields(dsConf, Map.of("uuid", uuid));
        if (aamDevs.size() == 0) {
            return null;
        }
        if (aamDevs.size() > 1) {
            throw new AxisErrorException(ExceptionCodesUtils
                    .prepareAxisErrorResponse(ServerExceptionCodes.MULTIPLE_DEVICES_SAME_UUID,
                            HttpStatus.INTERNAL_SERVER_ERROR.value(), uuid));
        }
        return aamDevs.get(0);
    }

    /**
     * Rejects a MAC with no aam_dis_dev row with 404. Otherwise it inserts a device row with
     * stringid, name and the leader site id, and returns the id column requested in the final
     * argument. Unlike createDevicesAndSinks, it sets no enable value and inserts no sink row.
     */
    @Override
    public Integer createDeviceWithDefaults(String mac, String name) {
        if (!existingDisDev(mac)) {
            throw new ResponseStatusException(HttpStatus.NOT_FOUND,
                    "Device with mac " + mac + " wasn't discovered and can not be updated");
        }

        // Site lookup happens before the handle opens, so a failure there leaves nothing inserted.
        AamSite orCreatePrivateLeaderSite = aamSiteDao.getPrivateLeaderSite();

        try (var handle = dsConf.createHandle()) {
            var returned = RsCommand.insertAndGetDefaults(handle, "aam_dev",
                    Map.of("stringid", mac, "name", name, "siteid", orCreatePrivateLeaderSite.getId()),
                    List.of("id"));
            return (Integer) returned.get("id");
        }
    }

    @Override
    public void updateDevice(AamDev aamDev) {
        relation.save(dsConf, aamDev);
    }

    /**
     * With sinkIds null, the device and its sink list are saved through relationDevSinks.
     * Otherwise the device is saved alone, then only the sinks whose id is listed. Example: sinks
     * 4, 5 and 6 with sinkIds [5] save only sink 5; an empty list saves the device only.
     */
    @Override
    public void updateDeviceWithSinks(AamDev aamDev, List<Integer> sinkIds) {
        if (sinkIds != null) {
            relation.save(dsConf, aamDev);
            List<AamDevSink> devSinks = aamDev.getDevSinks();
            Relation<AamDevSink> relationSink = new Relation<>(AamDevSink.class);

            for (AamDevSink aamDevSink : devSinks) {
                if (sinkIds.contains(aamDevSink.getId())) {
                    relationSink.save(dsConf, aamDevSink);
                }
            }
        }
        else relationDevSinks.save(dsConf, aamDev);
    }

    /**
     * The inner join to aam_dev_sink means a device with no sink row gives 404 even when its
     * aam_dev row exists.
     */
    @Override
    public AamDev getDeviceAndSinks(String mac) {
        List<AamDev> aamDevs = relationDevSinks.selectMany(dsConf,
                "join aam_dev_sink ds on d.id=ds.devid where d.stringid=:mac",
                Map.of("mac", mac));
        if (aamDevs.size() == 0) {
            throw new ResponseStatusException(HttpStatus.NOT_FOUND,
                    "Not found device with mac "+mac+" among assigned devices");
        }
        return aamDevs.get(0);
    }

    /**
     * Unknown MACs are ignored, and when none match nothing is deleted. Deletion goes from
     * dependents up: zone links to the devices' sinks, then the sinks, then the devices.
     */
    @Override
    public void deleteDevicesAndSinks(List<String> macs) {
        List<AamDev> aamDevs = relation.selectMany(dsConf, "where d.stringid in (:stringids)", Map.of("stringids", macs));
        if (aamDevs.size() == 0) {
            return;
        }

        // Ids of the matched devices; each delete statement reuses this list as its IN parameter.
        List<Integer> devIds = aamDevs.stream().map(AamDevBase::getId).collect(Collectors.toList());
        try (var handle = dsConf.createHandle()) {
            SqlCommandUtil.deleteWithNamedParams(handle, "aam_zone_sink",
                    "where sinkid in (select ads.id from aam_dev_sink ads " +
                            "join aam_dev d on d.id=ads.devid " +
                            "where d.id in (:devids))", Map.of("devids", devIds));
            SqlCommandUtil.deleteWithNamedParams(handle, "aam_dev_sink", "where devid in (:devid)",
                    Map.of("devid", devIds));
            SqlCommandUtil.deleteWithNamedParams(handle, "aam_dev", "where id in (:devid)",
                    Map.of("devid", devIds));
        }
    }

    /**
     * Keeps only MACs that have an aam_dis_dev row; the result follows the query rows, not the
     * input order. An empty input is returned as is, so no query runs with an empty IN list.
     */
    private List<String> filterToMatchExistingDisDevs(List<String> macs) {
        if (macs.size() == 0) {
            return macs;
        }
        var relation = new Relation<>(AamDisDev.class).withAlias("add");
        List<AamDisDev> aamDisDevs = relation.selectMany(dsConf, "where stringid in (:macs)", Map.of("macs", macs));
        List<String> filteredMacs = aamDisDevs.stream().map(AamDisDevBase::getStringid).collect(
                Collectors.toList());
        return filteredMacs;
    }

    /**
     * True when at least one discovery row has this stringid.
     */
    private boolean existingDisDev(String mac) {
        var relation = new Relation<>(AamDisDev.class).withAlias("add");
        List<AamDisDev> aamDisDevs = relation.selectMany(dsConf, "where stringid=:mac", Map.of("mac", mac));
        return aamDisDevs.size() > 0;
    }

    /**
     * Undiscovered MACs are dropped first, and if none remain this throws
     * IllegalArgumentException. A discovered MAC missing from the sink-joined device query (no
     * aam_dev row or no sink) gives 404 listing it. The update is skipped when outputGain is null.
     */
    @Override
    public void updateDevicesAndSinks(List<String> macs, Integer outputGain, List<Integer> sinkIds) {
        macs = filterToMatchExistingDisDevs(macs);
        if (macs.isEmpty()) {
            throw new IllegalArgumentException("No valid mac address passed");
        }
        List<AamDev> aamDevs = relationDevSinks.selectMany(dsConf,
                "join aam_dev_sink ds on d.id=ds.devid where d.stringid in (:macs)", Map.of("macs", macs));

        // Sets remove repeats that come from devices appearing once per joined sink row.
        var existingMacs = aamDevs.stream().map(AamDevBase::getStringid).collect(Collectors.toSet());
        var existingDevIds = aamDevs.stream().map(AamDevBase::getId).collect(Collectors.toSet());

        // Requested MACs minus those found as devices; any left over are discovered but not
        // assigned. Example: request [A, B] with only A assigned leaves {B} and triggers the 404.
        var addMacs = new HashSet<>(macs);
        addMacs.removeAll(existingMacs);

        if (addMacs.size() > 0) {
            throw new ResponseStatusException(HttpStatus.NOT_FOUND, "Trying to update nonassigned devices: " + addMacs);
        }

        try (var handle = dsConf.createHandle()) {
            if (!existingDevIds.isEmpty() && outputGain != null) {
                // Null sinkIds sets the gain on every sink of the matched devices; otherwise only
                // on listed sinks that also belong to those devices.
                if (sinkIds == null) {
                    SqlCommandUtil.updateWithNamedParams(handle, "aam_dev_sink",
                            "outputgain=:outputgain where devid in (:devids)",
                            Map.of("outputgain", outputGain, "devids", existingDevIds));
                } else {
                    SqlCommandUtil.updateWithNamedParams(handle, "aam_dev_sink",
                            "outputgain=:outputgain where devid in (:devids) and id in (:sinks)",
                            Map.of("outputgain", outputGain, "devids", existingDevIds, "sinks", sinkIds));
                }
            }
        }
    }

    /**
     * Undiscovered MACs are dropped without error. For each remaining MAC it inserts an enabled
     * device on the leader site, then one sink row holding only the new device id. The site lookup
     * runs even when the filtered list is empty.
     */
    @Override
    public void createDevicesAndSinks(List<String> macs) {
        macs = filterToMatchExistingDisDevs(macs);
        AamSite orCreatePrivateLeaderSite = aamSiteDao.getPrivateLeaderSite();
        try (var handle = dsConf.createHandle()) {
            for (String addMac: macs) {
                var returned = RsCommand.insertAndGetDefaults(handle, "aam_dev",
                        Map.of("stringid", addMac, "siteid", orCreatePrivateLeaderSite.getId(), "enable", true),
                        List.of("id"));
                // Generated id of the device row; it links the sink row inserted next.
                Integer deviceId = (Integer) returned.get("id");
                var updateMap = new HashMap<String, Object>();
                updateMap.put("devid", deviceId);
                RsCommand.insertAndGetDefaults(handle, "aam_dev_sink", updateMap, List.of());
            }
        }
    }

    /**
     * Drops the cached leader so the next getPrivateLeaderDevice call queries again, picking up a
     * changed global uuid or leader row.
     */
    @Override
    public void invalidateCache() {
        this.privateLeaderDevice = null;
    }

    /**
     * Inner join to sip_stack_users, so only devices whose sipuserid matches a user row are
     * listed, ordered by name. A registrar row attaches only when its validto is later than the
     * fixed timestamp and its balancerid is among db_itf_active_instances; otherwise the registrar
     * child is absent.
     */
    @Override
    public List<AamDev> getSipMicDevices() {
        Relation<AamDev> relation = new Relation<>(AamDev.class)
                .withAlias("d")
                .withJoins(
                        new ToOnePrim<>(SipStackUsers.class)
                                .withAlias("ssu")
                                .withJoins(
                                        new ToOne<>(SipStackRegistrar.class)
                                                .withAlias("ssr")
                                )
                );
        List<AamDev> selectMany = relation
                .selectMany(dsConf, "join sip_stack_users ssu on d.sipuserid=ssu.id " +
                "left join sip_stack_registrar ssr on (ssr.userid=ssu.id and ssr.validto > '1601-01-01 00:00:00.000000' and ssr.balancerid in " +
                "(select id from db_itf_active_instances)) " +
                "order by d.name");
        return selectMany;
    }

    /**
     * Same SIP user and registrar rules as getSipMicDevices, plus accessories and their controls
     * as left-joined lists, for the device with this stringid. No device type filter is applied
     * here.
     */
    @Override
    public AamDev getSipMicDevice(String mac) {
        Relation<AamDev> relation = new Relation<>(AamDev.class)
                .withAlias("d")
                .withJoins(
                        new ToOnePrim<>(SipStackUsers.class)
                                .withAlias("ssu")
                                .withJoins(new ToOne<>(SipStackRegistrar.class).withAlias("ssr")),
                        new ToMany<>(AamDevAccessory.class).withAlias("ada")
                                .withJoins(new ToMany<>(AamDevAccessoryControl.class).withAlias("adac"))
                );
        return relation
                .selectOne(dsConf, "join sip_stack_users ssu on d.sipuserid=ssu.id " +
                "left join sip_stack_registrar ssr on (ssr.userid=ssu.id and ssr.validto > '1601-01-01 00:00:00.000000' and ssr.balancerid in " +
                "(select id from db_itf_active_instances)) " +
                "left join aam_dev_accessory ada on d.id=ada.devid " +
                "left join aam_dev_accessory_control adac on ada.id=adac.accessoryid where d.stringid=:mac", Map.of("mac", mac));
    }

    /**
     * Finds the device owning the given accessory, restricted to the SIP_MIC type code. The where
     * clause on ada.id keeps only that accessory's rows, so the accessory list holds that one
     * accessory.
     */
    @Override
    public AamDev getSipMicDeviceByAccessoryId(Integer accessoryId) {
        Relation<AamDev> relation = new Relation<>(AamDev.class)
                .withAlias("d")
                .withJoins(
                        new ToOnePrim<>(SipStackUsers.class)
                                .withAlias("ssu")
                                .withJoins(new ToOne<>(SipStackRegistrar.class).withAlias("ssr")),
                        new ToMany<>(AamDevAccessory.class).withAlias("ada")
                                .withJoins(new ToMany<>(AamDevAccessoryControl.class).withAlias("adac"))
                );
        return relation
                .selectOne(dsConf, "join sip_stack_users ssu on d.sipuserid=ssu.id " +
                "left join sip_stack_registrar ssr on (ssr.userid=ssu.id and ssr.validto > '1601-01-01 00:00:00.000000' and "+
                "ssr.balancerid in (select id from db_itf_active_instances)) " +
                "left join aam_dev_accessory ada on d.id=ada.devid " +
                "left join aam_dev_accessory_control adac on ada.id=adac.accessoryid " +
                "where ada.id=:accessoryId and d.type=:deviceType",
                        Map.of("accessoryId", accessoryId,"deviceType", NetspkEAamDevType.SIP_MIC.getCode()));
    }

    /**
     * Saves the device together with its accessories list; accessory controls are not part of this
     * relation.
     */
    @Override
    public void saveSipMicDevice(AamDev sipMicDevice) {
        Relation<AamDev> relation = new Relation<>(AamDev.class).withAlias("d").withJoins(new ToMany<>(AamDevAccessory.class));
        relation.save(dsConf, sipMicDevice);
    }

    /**
     * Deletes only the aam_dev row by id; unlike deleteDevicesAndSinks it issues no statements for
     * sinks or zone links.
     */
    @Override
    public void deleteDevice(Integer id) {
        Relation<AamDev> relation = new Relation<>(AamDev.class);
        relation.deleteOneById(dsConf, id);
    }

    @Override
    public AamDev getDevice(Integer devid) {
        // Unlike findById, this returns no Optional.
        return relation.loadOneById(dsConf, devid);
    }

    @Override
    public Optional<AamDev> getDeviceBySipUser(Integer sipUserId) {
        return relation.selectOneOpt(dsConf, "where d.sipuserid=:sipUserId", Map.of("sipUserId",sipUserId));
    }

    @Override
    public Optional<AamDev> findById(Integer devId) {
        return relation.loadOneByIdOpt(dsConf, devId);
    }

    @Override
    public AamDev getDeviceAndSinks(Integer devid) {
        return relationDevSinks.loadOneById(dsConf, devid);
    }

    @Override
    public AamDev getDeviceAndSinksAndSources(Integer devid) {
        // The id filter is appended to the shared join clause.
        return relationDevSinksSources.selectOne(dsConf, devSinkSourceJoin + " where d.id=:id",
                Map.of("id", devid));
    }

    @Override
    public List<AamDev> findSipMicDevicesByTerminalId(Integer terminalId) {
        // The terminal id is matched against the device's sipuserid column.
        return relation.loadManyByFields(dsConf, Map.of("sipuserid", terminalId));
    }

    /**
     * Three counts for the dashboard, each excluding leader devices and SIP_MIC devices.
     */
    @Override
    public DashboardDevicesData getDashboardDevicesData() {
        // The full outer join counts discovered-but-unassigned devices (ad.id null) as well as
        // assigned ones. The "or ad.id is NULL" branch keeps those rows, because the leader and
        // type tests cannot pass when ad is null.
        String allCountSql = "select count(*) from aam_dis_dev dis full outer join aam_dev ad " +
                "on dis.stringid=ad.stringid where (ad.leader <> true and ad.type<>" + NetspkEAamDevType.SIP_MIC.getCode() + " or ad.id is NULL)";
        var allCount = RsCommand.selectOneScalar(dsConf, Long.class, allCountSql, Map.of());

        // Offline means a status in the three listed codes, or a null status when an assigned
        // device has no discovery row.
        String offilneCountSql = "select count(*) from aam_dis_dev dis full outer join aam_dev ad " +
                "on dis.stringid=ad.stringid where (ad.leader <> true and ad.type<>" + NetspkEAamDevType.SIP_MIC.getCode() + " or ad.id is NULL) and " +
                "(dis.status in (:statuses) or dis.status is NULL)";
        var offlineCount = RsCommand.selectOneScalar(dsConf, Long.class, offilneCountSql,
                Map.of("statuses", List.of(NetspkEAamStatus.OFFLINE.getCode(),
                        NetspkEAamStatus.UNSUPPORTED_HOST_FW.getCode(),
                        NetspkEAamStatus.UNSUPPORTED_DEV_TYPE.getCode())));

        // Counts joined rows that have no zone link, so count(*) counts a device once per unlinked
        // sink; a device with two unlinked sinks adds 2.
        String unassignedCountSql = "select count(*) from aam_dev ad left join aam_dev_sink ads on ads.devid=ad.id left join aam_zone_sink azs on ads.id=azs.sinkid " +
                "where ad.leader <> true and azs.id is NULL and ad.type<>" + NetspkEAamDevType.SIP_MIC.getCode();
        var unassignedCount = RsCommand.selectOneScalar(dsConf, Long.class, unassignedCountSql,
                Map.of());

        return new DashboardDevicesData(allCount, offlineCount, unassignedCount);
    }
}
