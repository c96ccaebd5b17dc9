/*
 * Reads, writes and deletes zones and the rows around them, and turns zones into the JSON types
 * the API returns. Rows are loaded through three relations that differ in their joins: relation is
 * plain, relationProp adds the ZONE prop and its categories, and relationChildren also adds binds
 * and sinks. Each of these is paired with a hand-written join string whose aliases must match, and
 * the static params helper supplies the zoneObjType parameter those strings need. Tree walks for
 * successors and depth run as recursive SQL through the JDBC template. Zone and device lists are
 * paged with order by and limit clauses built from a Pageable, and each listed zone is then
 * rebuilt through findById.
 */
package com.dortedex.aam.admin.orm.dao;

import com.dortedex.aam.admin.api.json.DeviceJson;
import com.dortedex.aam.admin.api.json.ZoneCreateData;
import com.dortedex.aam.admin.api.json.ZoneJson;
import com.dortedex.aam.admin.api.json.ZoneShortJson;
import com.dortedex.aam.admin.db.model.sub.AamCategory;
import com.dortedex.aam.admin.db.model.sub.AamDevAll;
import com.dortedex.aam.admin.db.model.sub.AamProp;
import com.dortedex.aam.admin.db.model.sub.AamPropCategory;
import com.dortedex.aam.admin.db.model.sub.AamZone;
import com.dortedex.aam.admin.db.model.sub.AamZoneBind;
import com.dortedex.aam.admin.db.model.sub.AamZoneSink;
import com.dortedex.aam.admin.util.EnumAUtil;
import com.dortedex.aam.admin.util.PropCategoryUtil;

import cz.nn.netspeaker.common.gen.enums.NetspkEAamControlTargetType;
import cz.nn.netspeaker.common.gen.enums.NetspkEAamDefaultBool;
import cz.nn.netspeaker.common.gen.enums.NetspkEAamPropType;
import cz.nn.netspeaker.common.gen.enums.NetspkEAamZoneType;
import cz.nn.nnmapper.DSConf;
import cz.nn.nnmapper.Relation;
import cz.nn.nnmapper.RsCommand;
import cz.nn.nnmapper.SimpleQuery;
import cz.nn.nnmapper.ToMany;
import cz.nn.nnmapper.ToOne;
import cz.nn.nnmapper.ToOnePrim;
import cz.nn.nnmapper.exception.NoRecordException;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageImpl;
import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;
import org.springframework.jdbc.core.ResultSetExtractor;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.stereotype.Component;

/**
 * Zones form two structures through aam_zone_bind (zoneid = parent, childid = child): the tree of
 * physical zones under the root zone (a physical zone with no physical parent), and content or
 * session zones that bind physical zones. Sinks are assigned through aam_zone_sink. Each zone has
 * one ZONE prop (aam_prop objecttype ZONE, objectid = zone id).
 */
@Component
public class AamZoneDaoImpl implements AamZoneDao {

    /**
     * Aliases must match relationProp. The prop type is tested in the join condition, so a zone
     * without a prop is still returned.
     */
    private static final String PROP_JOIN = "left join aam_prop zp on zp.objectid = z.id and zp.objecttype = :zoneObjType "
            + "left join aam_prop_category zpc on zpc.propid = zp.id "
            + "left join aam_category zcat on zcat.id = zpc.categoryid ";

    /**
     * Aliases must match relationChildren.
     */
    private static final String CHILDREN_JOIN = PROP_JOIN
            + "left join aam_zone_bind zb on zb.zoneid = z.id "
            + "left join aam_zone_sink zs on zs.zoneid = z.id ";

    /**
     * Successors reached through binds whose child has the given type. union (not union all) stops
     * at zones already seen, so a loop of binds ends.
     */
    private static final String SUBIDS_SQL = "with recursive sub(id) as ("
            + "select zb.childid from aam_zone_bind zb join aam_zone c on c.id = zb.childid "
            + "where zb.zoneid = :zoneId and c.type = :type "
            + "union "
            + "select zb.childid from aam_zone_bind zb join aam_zone c on c.id = zb.childid "
            + "join sub on zb.zoneid = sub.id where c.type = :type) "
            + "select id from sub";

    /**
     * Sorting of zone lists is limited to these properties.
     */
    private static final Map<String, String> ZONE_SORT_COLUMNS = Map.of("name", "z.name", "id", "z.id");

    /**
     * Maps device sort properties to columns of the da alias. The API's mac property maps to
     * stringid, the same column that toDeviceJson returns as the MAC.
     */
    private static final Map<String, String> DEVICE_SORT_COLUMNS = Map.of("name", "da.name", "mac", "da.stringid",
            "id", "da.id");

    private final DSConf dsConf;
    /**
     * Used for the recursive queries and the started-time query, which return scalars rather than
     * entity rows.
     */
    private final NamedParameterJdbcTemplate jdbc;
    private final AamSiteDao aamSiteDao;
    private final AamPropDao aamPropDao;
    /**
     * aamPropCategoryDao and aamCategoryDao are only handed on to PropCategoryUtil in create.
     */
    private final AamPropCategoryDao aamPropCategoryDao;
    private final AamCategoryDao aamCategoryDao;

    /**
     * Plain relation for saves and for zone rows joined by hand. Null columns of a new zone (the
     * uuid among them) take database defaults.
     */
    private final Relation<AamZone> relation = new Relation<>(AamZone.class).withAlias("z").withNonInsertableNulls();

    /**
     * Used for single-zone and list reads that need the prop. The ToOne prop nests a ToMany of
     * category links, and each link carries one category.
     */
    private final Relation<AamZone> relationProp = new Relation<>(AamZone.class)
            .withAlias("z")
            .withJoins(new ToOne<>(AamProp.class).withAlias("zp")
                    .withJoins(new ToMany<>(AamPropCategory.class).withAlias("zpc")
                            .withJoins(new ToOnePrim<>(AamCategory.class).withAlias("zcat"))));

    /**
     * Loads what relationProp loads, plus the binds in which the zone is the parent (zb.zoneid =
     * z.id in CHILDREN_JOIN) and the zone's sink assignments. toJson reads the sinks from this
     * load.
     */
    private final Relation<AamZone> relationChildren = new Relation<>(AamZone.class)
            .withAlias("z")
            .withJoins(new ToOne<>(AamProp.class).withAlias("zp")
                            .withJoins(new ToMany<>(AamPropCategory.class).withAlias("zpc")
                                    .withJoins(new ToOnePrim<>(AamCategory.class).withAlias("zcat"))),
                    new ToMany<>(AamZoneBind.class).withAlias("zb"),
                    new ToMany<>(AamZoneSink.class).withAlias("zs"));

    /**
     * Join-free relations that insert single bind rows and sink rows in saveBind and update.
     */
    private final Relation<AamZoneBind> relationBind = new Relation<>(AamZoneBind.class);

    private final Relation<AamZoneSink> relationSink = new Relation<>(AamZoneSink.class);

    /**
     * Reads aam_dev rows as AamDevAll for the device pages; the hand-written where clauses refer
     * to it as da.
     */
    private final Relation<AamDevAll> relationDevice = new Relation<>(AamDevAll.class).withAlias("da");

    public AamZoneDaoImpl(DSConf dsConf, NamedParameterJdbcTemplate jdbc, AamSiteDao aamSiteDao, AamPropDao aamPropDao,
                          AamPropCategoryDao aamPropCategoryDao, AamCategoryDao aamCategoryDao) {
        this.dsConf = dsConf;
        this.jdbc = jdbc;
        this.aamSiteDao = aamSiteDao;
        this.aamPropDao = aamPropDao;
        this.aamPropCategoryDao = aamPropCategoryDao;
        this.aamCategoryDao = aamCategoryDao;
    }

    /**
     * Builds a mutable parameter map that always holds zoneObjType, because every query using
     * PROP_JOIN or the prop subqueries names it. The varargs are read as key, value pairs.
     * Example: params("id", 5) gives zoneObjType with the ZONE code plus id 5. An odd number of
     * arguments throws ArrayIndexOutOfBoundsException, a key named zoneObjType overrides the
     * default, and callers may add entries afterwards.
     */
    private static Map<String, Object> params(Object... keyValues) {
        Map<String, Object> result = new HashMap<>();
        result.put("zoneObjType", NetspkEAamPropType.ZONE.getCode());
        for (int i = 0; i < keyValues.length; i += 2) {
            result.put((String) keyValues[i], keyValues[i + 1]);
        }
        return result;
    }

    /**
     * Turns zone types into the codes used by the in (:types) lists.
     */
    private static List<Integer> codes(List<NetspkEAamZoneType> types) {
        return types.stream().map(NetspkEAamZoneType::getCode).collect(Collectors.toList());
    }

    /**
     * Only id, name and type are filled.
     */
    @Override
    public Optional<ZoneJson> findIfExists(int id) {
        // Uses the plain relation, so no prop, binds or sinks are loaded; a missing id gives an
        // empty Optional.
        return relation.selectOneOpt(dsConf, "where z.id = :id", Map.of("id", id)).map(zone -> {
            ZoneJson zoneJson = new ZoneJson();
            zoneJson.setId(zone.getId());
            zoneJson.setName(zone.getName());
            zoneJson.setType(zone.getTypeEnum());
            return zoneJson;
        });
    }

    @Override
    public Optional<ZoneJson> findById(int id) {
        // Does a full load through getAamZoneWithChildren, then toJson, which runs two more
        // queries for the bound zones. A null from the load becomes an empty Optional.
        return Optional.ofNullable(getAamZoneWithChildren(id)).map(this::toJson);
    }

    /**
     * Fills the zone's own values, its sinks and the zones bound to it. A physical zone lists its
     * physical parent and children and the content zones that bind it; a content zone lists the
     * physical zones it binds.
     */
    private ZoneJson toJson(AamZone zone) {
        ZoneJson zoneJson = new ZoneJson();
        zoneJson.setId(zone.getId());
        zoneJson.setName(zone.getName());
        zoneJson.setType(zone.getTypeEnum());
        // Without a ZONE prop, enabled and muted stay unset instead of getting a default.
        if (zone.getAamProp() != null) {
            zoneJson.setEnabled(EnumAUtil.getEnum(NetspkEAamDefaultBool.class, zone.getAamProp().getEnable()));
            zoneJson.setMuted(EnumAUtil.getEnum(NetspkEAamDefaultBool.class, zone.getAamProp().getMute()));
        }
        // Sink ids keep the order of the loaded sink rows, and duplicates collapse in the
        // LinkedHashSet.
        zoneJson.setSinkIds(zone.getZoneSinks().stream().map(AamZoneSink::getSinkid)
                .collect(Collectors.toCollection(LinkedHashSet::new)));

        // Children are the zones bound under this one, and parents are the zones this one is bound
        // under. Both lists come from the plain relation, so only zone columns are filled, and
        // both are sorted by name and then id so the order is stable.
        List<AamZone> children = relation.selectMany(dsConf,
                "join aam_zone_bind zb on zb.childid = z.id where zb.zoneid = :id order by z.name, z.id",
                Map.of("id", zone.getId()));
        List<AamZone> parents = relation.selectMany(dsConf,
                "join aam_zone_bind zb on zb.zoneid = z.id where zb.childid = :id order by z.name, z.id",
                Map.of("id", zone.getId()));
        List<AamZone> physicalChildren = ofType(children, NetspkEAamZoneType.PHYSICAL);

        // Only PHYSICAL and CONTENT zones get bound-zone lists; a zone of any other type returns
        // with just its own values and its sinks.
        if (zone.getTypeEnum() == NetspkEAamZoneType.PHYSICAL) {
            List<AamZone> physicalParents = ofType(parents, NetspkEAamZoneType.PHYSICAL);
            // Only the first physical parent by name is reported. A zone without one, such as the
            // root, leaves parentZoneId unset.
            if (!physicalParents.isEmpty()) {
                zoneJson.setParentZoneId(physicalParents.get(0).getId());
                zoneJson.setParentZone(toShortJson(physicalParents.get(0)));
            }
            zoneJson.setChildZoneIds(ids(physicalChildren));
            zoneJson.setChildZones(physicalChildren.stream().map(AamZoneDaoImpl::toShortJson).toList());
            // Content zones show up among the parents because a content zone binds physical zones
            // as its children.
            List<AamZone> contentParents = ofType(parents, NetspkEAamZoneType.CONTENT);
            zoneJson.setContentZoneIds(ids(contentParents));
            zoneJson.setContentZones(contentParents.stream().map(AamZoneDaoImpl::toShortJson).toList());
        } else if (zone.getTypeEnum() == NetspkEAamZoneType.CONTENT) {
            zoneJson.setPhysicalZoneIds(ids(physicalChildren));
            zoneJson.setPhysicalZones(physicalChildren.stream().map(AamZoneDaoImpl::toShortJson).toList());
        }
        return zoneJson;
    }

    private static List<AamZone> ofType(List<AamZone> zones, NetspkEAamZoneType type) {
        return zones.stream().filter(z -> z.getTypeEnum() == type).toList();
    }

    private static Set<Integer> ids(List<AamZone> zones) {
        return zones.stream().map(AamZone::getId).collect(Collectors.toCollection(LinkedHashSet::new));
    }

    private static ZoneShortJson toShortJson(AamZone zone) {
        ZoneShortJson zoneShortJson = new ZoneShortJson();
        zoneShortJson.setId(zone.getId());
        zoneShortJson.setName(zone.getName());
        zoneShortJson.setType(zone.getTypeEnum());
        return zoneShortJson;
    }

    @Override
    public Page<DeviceJson> findDevices(Pageable pageable, int zoneId) {
        // Delegates with recursively false, so only devices with a sink in this zone itself are
        // listed.
        return findDevices(pageable, zoneId, false);
    }

    /**
     * Devices with at least one sink assigned to the zone, or also to one of its physical
     * successors when recursively is set.
     */
    @Override
    public Page<DeviceJson> findDevices(Pageable pageable, int zoneId, boolean recursively) {
        // The zone comes first, then its physical successors; the set drops a successor that loops
        // back to the zone. Devices controlled by a volume zone are included, because the
        // two-argument findDevicesInZones is used.
        Set<Integer> zoneIds = new LinkedHashSet<>();
        zoneIds.add(zoneId);
        if (recursively) {
            zoneIds.addAll(getAllSubids(zoneId, NetspkEAamZoneType.PHYSICAL));
        }
        return findDevicesInZones(pageable, zoneIds);
    }

    /**
     * Devices with at least one sink assigned to a physical successor of the zone; the zone's own
     * sinks do not count.
     */
    @Override
    public Page<DeviceJson> findDevicesRec(Pageable pageable, int zoneId) {
        // The zone itself is not added, so a zone without physical successors gives an empty page
        // with total 0.
        return findDevicesInZones(pageable, getAllSubids(zoneId, NetspkEAamZoneType.PHYSICAL));
    }

    private Page<DeviceJson> findDevicesInZones(Pageable pageable, Set<Integer> zoneIds) {
        // withControlled is true, so no volume filter is applied.
        return findDevicesInZones(pageable, zoneIds, true);
    }

    @Override
    public Page<DeviceJson> findDevices(Pageable pageable, int zoneId, boolean recursively, boolean withControlled) {
        // Builds the same zone set as findDevices(pageable, zoneId, recursively); withControlled
        // decides whether the volume filter is added.
        Set<Integer> zoneIds = new LinkedHashSet<>();
        zoneIds.add(zoneId);
        if (recursively) {
            zoneIds.addAll(getAllSubids(zoneId, NetspkEAamZoneType.PHYSICAL));
        }
        return findDevicesInZones(pageable, zoneIds, withControlled);
    }

    /**
     * Without withControlled, devices with a sink assigned to a volume control are left out.
     */
    private Page<DeviceJson> findDevicesInZones(Pageable pageable, Set<Integer> zoneIds, boolean withControlled) {
        // An empty set would produce an empty in list, so an empty page with total 0 is returned
        // without any query.
        if (zoneIds.isEmpty()) {
            return new PageImpl<>(List.of(), pageable, 0);
        }
        // A device qualifies when any of its aam_dev_sink rows is assigned to one of the zones.
        // Using a subquery lists each device once, even when several of its sinks match.
        String where = "where da.id in (select ds.devid from aam_dev_sink ds "
                + "join aam_zone_sink zs on zs.sinkid = ds.id where zs.zoneid in (:zoneIds))";
        // The map must be mutable because the volume code and the paging values are added to it
        // further down.
        Map<String, Object> params = new HashMap<>();
        params.put("zoneIds", zoneIds);
        // The exists test looks at all of the device's sinks, so one sink in any VOLUME zone
        // excludes the device even when its other sinks qualify.
        if (!withControlled) {
            where += " and not exists(select 1 from aam_dev_sink vds join aam_zone_sink vzs on vzs.sinkid = vds.id "
                    + "join aam_zone v on v.id = vzs.zoneid where vds.devid = da.id and v.type = :volume)";
            params.put("volume", NetspkEAamZoneType.VOLUME.getCode());
        }
        // The total is counted over the same where clause before limit adds limit and offset to
        // params, so it counts all matching devices, not only this page.
        long total = relationDevice.selectCount(dsConf, new SimpleQuery(where, params));
        // da.stringid after the chosen sort breaks ties, so page boundaries stay stable. Example:
        // sort name ascending, page 1 of size 10 ends in order by da.name asc, da.stringid limit
        // :limit offset :offset, with offset 10.
        String sql = where + orderBy(pageable, DEVICE_SORT_COLUMNS, "da.name") + ", da.stringid" + limit(pageable, params);
        List<DeviceJson> content = relationDevice.selectMany(dsConf, sql, params).stream()
                .map(AamZoneDaoImpl::toDeviceJson).toList();
        return new PageImpl<>(content, pageable, total);
    }

    /**
     * Copies only device fields; the MAC shown is the stringid column.
     */
    private static DeviceJson toDeviceJson(AamDevAll device) {
        DeviceJson deviceJson = new DeviceJson();
        deviceJson.setMac(device.getStringid());
        deviceJson.setName(device.getName());
        deviceJson.setProductName(device.getProductname());
        deviceJson.setIpAddress(device.getIpaddr());
        deviceJson.setType(device.getTypeEnum());
        deviceJson.setStatus(device.getStatusEnum());
        deviceJson.setFwVersion(device.getFwversion());
        return deviceJson;
    }

    /**
     * Builds " order by ..." from the pageable's sort; properties missing from allowedColumns are
     * skipped.
     */
    private static String orderBy(Pageable pageable, Map<String, String> allowedColumns, String defaultColumn) {
        List<String> orders = new ArrayList<>();
        if (pageable != null) {
            // Example: sort name desc, bogus asc, id asc with ZONE_SORT_COLUMNS gives order by
            // z.name desc, z.id asc. A null or unsorted pageable, or one with only unknown
            // properties, gives order by defaultColumn. Only strings from allowedColumns reach the
            // SQL, never the requested property text.
            for (Sort.Order order : pageable.getSort()) {
                String column = allowedColumns.get(order.getProperty());
                if (column != null) {
                    orders.add(column + (order.isAscending() ? " asc" : " desc"));
                }
            }
        }
        if (orders.isEmpty()) {
            orders.add(defaultColumn);
        }
        return " order by " + String.join(", ", orders);
    }

    /**
     * Adds limit and offset for a paged pageable, binding both as parameters.
     */
    private static String limit(Pageable pageable, Map<String, Object> params) {
        // A null or unpaged pageable adds no clause and the whole result comes back;
        // findZonesWithNamePrefix relies on this when it passes Pageable.unpaged() to
        // findDevicesRec.
        if (pageable == null || pageable.isUnpaged()) {
            return "";
        }
        params.put("limit", pageable.getPageSize());
        // The offset is the page number times the page size: page 2 of size 20 gives limit 20
        // offset 40.
        params.put("offset", pageable.getOffset());
        return " limit :limit offset :offset";
    }

    private static String namePrefix(String namePrefix) {
        // Backslash is escaped first; escaping it after % and _ would double the backslashes just
        // added. Example: the prefix a_5% becomes a\_5\%, and then a\_5\%% with the trailing
        // wildcard.
        String escaped = namePrefix.replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_");
        return escaped + "%";
    }

    /**
     * Fills params with the type codes and, for a non-empty prefix, the escaped like pattern, and
     * returns the matching where clause. The list and count methods both build on it, so their
     * filters agree.
     */
    private String zonesWhere(List<NetspkEAamZoneType> types, String namePrefix, Map<String, Object> params) {
        String where = "where z.type in (:types)";
        params.put("types", codes(types));
        if (namePrefix != null && !namePrefix.isEmpty()) {
            where += " and z.name like :prefix";
            params.put("prefix", namePrefix(namePrefix));
        }
        return where;
    }

    @Override
    public List<ZoneJson> findZonesWithNamePrefix(List<NetspkEAamZoneType> types, Pageable pageable, String namePrefix) {
        // Delegates without child device lists (isRecursive false).
        return findZonesWithNamePrefix(types, false, pageable, namePrefix);
    }

    /**
     * Zones of the types whose name starts with namePrefix (any name when it is null or empty),
     * one page of them. With isRecursive each zone also carries childZonesDevicesRec.
     */
    @Override
    public List<ZoneJson> findZonesWithNamePrefix(List<NetspkEAamZoneType> types, boolean isRecursive, Pageable pageable,
                                                  String namePrefix) {
        // An empty type list returns at once, because it would otherwise produce an empty in list.
        if (types == null || types.isEmpty()) {
            return List.of();
        }
        Map<String, Object> params = new HashMap<>();
        // z.id after the chosen sort keeps zones with equal names in the same order on every page.
        String sql = zonesWhere(types, namePrefix, params) + orderBy(pageable, ZONE_SORT_COLUMNS, "z.name") + ", z.id"
                + limit(pageable, params);
        List<AamZone> zones = relation.selectMany(dsConf, sql, params);
        List<ZoneJson> result = new ArrayList<>();
        for (AamZone zone : zones) {
            // Each row on the page is reloaded through findById, which costs three more queries
            // per zone, plus a device query when isRecursive is set. A zone deleted in between is
            // skipped by ifPresent, so the result can be shorter than the page.
            findById(zone.getId()).ifPresent(zoneJson -> {
                if (isRecursive) {
                    // Successor devices are listed unpaged, so every matching device is attached.
                    zoneJson.setChildZonesDevicesRec(findDevicesRec(Pageable.unpaged(), zone.getId()).getContent());
                }
                result.add(zoneJson);
            });
        }
        return result;
    }

    /**
     * Zones that a volume control (a VOLUME zone) binds.
     */
    private static String notControlled(Map<String, Object> params) {
        // Registers the volume code and returns a condition that keeps z only when no VOLUME zone
        // binds it as a child. The caller must pass the same params map to the query.
        params.put("volume", NetspkEAamZoneType.VOLUME.getCode());
        return " and not exists(select 1 from aam_zone_bind vb join aam_zone v on v.id = vb.zoneid "
                + "where vb.childid = z.id and v.type = :volume)";
    }

    @Override
    public List<ZoneJson> findZonesWithNamePrefix(List<NetspkEAamZoneType> types, Pageable pageable, String namePrefix,
                                                  boolean withControlled) {
        // withControlled true means no volume filter, so the plain overload, with isRecursive
        // false, does the work.
        if (withControlled) {
            return findZonesWithNamePrefix(types, pageable, namePrefix);
        }
        if (types == null || types.isEmpty()) {
            return List.of();
        }
        Map<String, Object> params = new HashMap<>();
        String sql = zonesWhere(types, namePrefix, params) + notControlled(params)
                + orderBy(pageable, ZONE_SORT_COLUMNS, "z.name") + ", z.id" + limit(pageable, params);
        List<ZoneJson> result = new ArrayList<>();
        // Unlike the other overload, this one never attaches childZonesDevicesRec.
        for (AamZone zone : relation.selectMany(dsConf, sql, params)) {
            findById(zone.getId()).ifPresent(result::add);
        }
        return result;
    }

    @Override
    public int countZonesWithNamePrefix(List<NetspkEAamZoneType> types, String namePrefix, boolean withControlled) {
        // Mirrors the list overload: withControlled true counts without the volume filter, and an
        // empty type list counts 0, so a page and its total use the same condition.
        if (withControlled) {
            return countZonesWithNamePrefix(types, namePrefix);
        }
        if (types == null || types.isEmpty()) {
            return 0;
        }
        Map<String, Object> params = new HashMap<>();
        return (int) relation.selectCount(dsConf,
                new SimpleQuery(zonesWhere(types, namePrefix, params) + notControlled(params), params));
    }

    @Override
    public int countZonesWithNamePrefix(List<NetspkEAamZoneType> types, String namePrefix) {
        if (types == null || types.isEmpty()) {
            return 0;
        }
        Map<String, Object> params = new HashMap<>();
        return (int) relation.selectCount(dsConf, new SimpleQuery(zonesWhere(types, namePrefix, params), params));
    }

    /**
     * Creates the zone on the private leader site with its ZONE prop (physical zones also get one
     * prop category per source category). A physical zone is bound under parentParam when that is
     * a zone id (greater than 0). Returns the new zone's id.
     */
    @Override
    public int create(int parentParam, ZoneCreateData zoneCreateData) {
        AamZone zone = new AamZone();
        zone.setName(zoneCreateData.getName());
        zone.setTypeEnum(zoneCreateData.getType());
        // The site lookup runs before any row is written, so a missing private leader site aborts
        // with its AxisErrorException and nothing is saved.
        zone.setSiteid(aamSiteDao.getPrivateLeaderSite().getId());
        // Example: a PHYSICAL zone with parentParam 3 is saved and bound under zone 3. With
        // parentParam 0, or for any other zone type, it is saved with no bind.
        if (zoneCreateData.getType() == NetspkEAamZoneType.PHYSICAL && parentParam > 0) {
            saveUnderParent(zone, parentParam);
        } else {
            save(zone);
        }
        // Runs after the save, which must already have set the zone's generated id: the prop is
        // tied to the zone by that id, and the same id is the return value.
        PropCategoryUtil.createAndSaveProp(zone, aamPropDao, aamPropCategoryDao, aamCategoryDao);
        return zone.getId();
    }

    @Override
    public Optional<NetspkEAamZoneType> findByIdAndReturnType(int id) {
        // Loads only the zone row and maps it to its type; a missing id gives an empty Optional.
        return relation.selectOneOpt(dsConf, "where z.id = :id", Map.of("id", id)).map(AamZone::getTypeEnum);
    }

    @Override
    public boolean existsByIdAndType(int id, NetspkEAamZoneType type) {
        // A count query that is true when the id exists with exactly this type code.
        return relation.selectCount(dsConf, new SimpleQuery("where z.id = :id and z.type = :type",
                Map.of("id", id, "type", type.getCode()))) > 0;
    }

    /**
     * Deletes the physical zone and all its physical successors, releasing their sinks.
     */
    @Override
    public void deletePhysicalRecursive(int physicalZoneId) {
        // All successor ids are collected before the first delete, because deleteZone removes the
        // binds that the recursive query walks. The given zone is deleted first, then its
        // successors in query order; each deleteZone works only by its own id, so the order does
        // not matter.
        Set<Integer> zoneIds = new LinkedHashSet<>();
        zoneIds.add(physicalZoneId);
        zoneIds.addAll(getAllSubids(physicalZoneId, NetspkEAamZoneType.PHYSICAL));
        for (Integer zoneId : zoneIds) {
            deleteZone(zoneId);
        }
    }

    /**
     * Deletes the zone with its sink assignments, binds in both directions, accessory links and
     * its ZONE prop with the prop's categories and sources (and accessory controls that trigger
     * those sources).
     */
    @Override
    public void deleteZone(int id) {
        // params supplies zoneObjType for the propIds subquery, which finds the ids of the zone's
        // ZONE prop.
        Map<String, Object> params = params("zoneId", id);
        String propIds = "(select ap.id from aam_prop ap where ap.objecttype = :zoneObjType and ap.objectid = :zoneId)";
        params.put("propSourceTarget", NetspkEAamControlTargetType.PROP_SOURCE.getCode());
        // Order matters. Accessory controls, prop sources and prop categories are found through
        // the zone's prop, so they are deleted before the aam_prop row; deleting the prop first
        // would leave propIds empty and leave those rows behind. Accessory links, sink assignments
        // and binds are deleted before the zone row itself.
        RsCommand.execute(dsConf, "delete from aam_dev_accessory_control where targettype = :propSourceTarget "
                + "and targetid in (select aps.id from aam_prop_source aps where aps.propid in " + propIds + ")", params);
        RsCommand.execute(dsConf, "delete from aam_prop_source where propid in " + propIds, params);
        RsCommand.execute(dsConf, "delete from aam_prop_category where propid in " + propIds, params);
        RsCommand.execute(dsConf, "delete from aam_prop where objecttype = :zoneObjType and objectid = :zoneId", params);
        RsCommand.execute(dsConf, "delete from aam_zone_accessory where zoneid = :zoneId", params);
        RsCommand.execute(dsConf, "delete from aam_zone_sink where zoneid = :zoneId", params);
        // Both directions are removed: binds under this zone and binds that place it under others,
        // so no bind is left pointing at the removed id.
        RsCommand.execute(dsConf, "delete from aam_zone_bind where zoneid = :zoneId or childid = :zoneId", params);
        RsCommand.execute(dsConf, "delete from aam_zone where id = :zoneId", params);
    }

    /**
     * Writes the fields the JSON marks dirty: name, enabled and muted (on the ZONE prop), the
     * physical parent, the assigned sinks, and the physical zones bound by a content zone.
     */
    @Override
    public void update(int value, ZoneJson zoneJsonExists) {
        // getAamZone loads the zone with its ZONE prop; an unknown id makes the whole update do
        // nothing, without an error.
        AamZone zone = getAamZone(value);
        if (zone == null) {
            return;
        }
        // Each group runs only when its field is marked dirty, so untouched values are never
        // overwritten with whatever the JSON holds.
        if (zoneJsonExists.isDirtyField(ZoneJson.Fields.NAME)) {
            zone.setName(zoneJsonExists.getName());
            save(zone);
        }
        AamProp prop = zone.getAamProp();
        // A zone without a ZONE prop ignores changes to enabled and muted.
        if (prop != null && (zoneJsonExists.isDirtyField(ZoneJson.Fields.ENABLED)
                || zoneJsonExists.isDirtyField(ZoneJson.Fields.MUTED))) {
            if (zoneJsonExists.isDirtyField(ZoneJson.Fields.ENABLED)) {
                prop.setEnable(EnumAUtil.getCode(zoneJsonExists.getEnabled()));
            }
            if (zoneJsonExists.isDirtyField(ZoneJson.Fields.MUTED)) {
                prop.setMute(EnumAUtil.getCode(zoneJsonExists.getMuted()));
            }
            aamPropDao.saveAamProp(prop);
        }
        Map<String, Object> params = params("zoneId", value, "physical", NetspkEAamZoneType.PHYSICAL.getCode());
        // Replaces the physical parent: all binds from physical zones to this zone are dropped,
        // while binds from content zones stay. A dirty field with a null id detaches the zone and
        // leaves it without a physical parent.
        if (zoneJsonExists.isDirtyField(ZoneJson.Fields.PARENT_ZONE_ID)) {
            RsCommand.execute(dsConf, "delete from aam_zone_bind where childid = :zoneId "
                    + "and zoneid in (select id from aam_zone where type = :physical)", params);
            if (zoneJsonExists.getParentZoneId() != null) {
                saveBind(zoneJsonExists.getParentZoneId(), value);
            }
        }
        // Replaces the sink set as a whole: existing assignments are deleted and one row is
        // inserted per id. A dirty field holding null clears all sinks.
        if (zoneJsonExists.isDirtyField(ZoneJson.Fields.SINK_IDS)) {
            RsCommand.execute(dsConf, "delete from aam_zone_sink where zoneid = :zoneId", params);
            if (zoneJsonExists.getSinkIds() != null) {
                for (Integer sinkId : zoneJsonExists.getSinkIds()) {
                    AamZoneSink zoneSink = new AamZoneSink();
                    zoneSink.setZoneid(value);
                    zoneSink.setSinkid(sinkId);
                    relationSink.save(dsConf, zoneSink);
                }
            }
        }
        // Replaces the binds from this zone to physical children, whatever this zone's type; binds
        // to non-physical children stay. The new ids are bound with this zone as the parent.
        if (zoneJsonExists.isDirtyField(ZoneJson.Fields.PHYSICAL_ZONE_IDS)) {
            RsCommand.execute(dsConf, "delete from aam_zone_bind where zoneid = :zoneId "
                    + "and childid in (select id from aam_zone where type = :physical)", params);
            if (zoneJsonExists.getPhysicalZoneIds() != null) {
                for (Integer physicalZoneId : zoneJsonExists.getPhysicalZoneIds()) {
                    saveBind(value, physicalZoneId);
                }
            }
        }
    }

    /**
     * Inserts one aam_zone_bind row with parentId as zoneid and childId as childid.
     */
    private void saveBind(int parentId, int childId) {
        AamZoneBind bind = new AamZoneBind();
        bind.setZoneid(parentId);
        bind.setChildid(childId);
        relationBind.save(dsConf, bind);
    }

    @Override
    public boolean checkZoneOfTypeExists(Integer pId, NetspkEAamZoneType type) {
        // A null id is false without a query.
        return pId != null && existsByIdAndType(pId, type);
    }

    /**
     * True when pId is neither the zone itself nor one of its physical successors, so the zone may
     * move under it.
     */
    @Override
    public boolean checkZoneParentNotInSuccessors(int zoneId, Integer pId) {
        if (pId == null) {
            return true;
        }
        // zoneId is an int, so pId is unboxed and compared by value. Example: for zone 2 with
        // physical successors {4, 6}, pId 4 or 2 gives false because the move would create a loop,
        // and pId 7 gives true. A null pId, meaning no parent, is allowed.
        return pId != zoneId && !getAllSubids(zoneId, NetspkEAamZoneType.PHYSICAL).contains(pId);
    }

    @Override
    public List<AamZone> getSinkZones(Integer sinkId) {
        // Returns the zones that have this sink among their assignments, with their ZONE props, in
        // id order; params supplies zoneObjType for PROP_JOIN.
        return relationProp.selectMany(dsConf, PROP_JOIN
                        + "where z.id in (select zs.zoneid from aam_zone_sink zs where zs.sinkid = :sinkId) order by z.id",
                params("sinkId", sinkId));
    }

    @Override
    public void save(AamZone zone) {
        // Saves through the relation with withNonInsertableNulls; saveUnderParent and create rely
        // on the id this leaves on the zone.
        relation.save(dsConf, zone);
    }

    @Override
    public void saveUnderParent(AamZone zone, int parentZoneId) {
        // The zone is saved first so that its id exists for the bind to the parent.
        save(zone);
        saveBind(parentZoneId, zone.getId());
    }

    @Override
    public Set<Integer> getAllSubids(int zoneId, NetspkEAamZoneType logicalZone) {
        // Runs SUBIDS_SQL, which starts from the zone's direct children of the given type, then
        // their children of that type, and so on; a child of another type ends its branch.
        // Example: zone 1 binds physical zone 2 and content zone 3, and 2 binds physical zone 4,
        // so PHYSICAL gives {2, 4}. The zone itself is included only if binds lead back to it.
        return new LinkedHashSet<>(jdbc.queryForList(SUBIDS_SQL,
                Map.of("zoneId", zoneId, "type", logicalZone.getCode()), Integer.class));
    }

    /**
     * The zone with its ZONE prop and the prop's categories; null when there is no such zone.
     */
    @Override
    public AamZone getAamZone(int zoneId) {
        // Used by update, which needs the prop to change enabled and muted.
        return relationProp.selectOneOpt(dsConf, PROP_JOIN + "where z.id = :id", params("id", zoneId)).orElse(null);
    }

    /**
     * Null when there is no such zone or it has another type.
     */
    @Override
    public AamZone getAamZone(int zoneId, NetspkEAamZoneType netspkEAamZoneType) {
        // The type is part of the query, so a zone of the wrong type looks the same as a missing
        // zone.
        return relationProp.selectOneOpt(dsConf, PROP_JOIN + "where z.id = :id and z.type = :type",
                params("id", zoneId, "type", netspkEAamZoneType.getCode())).orElse(null);
    }

    /**
     * As getAamZone, plus the zone's binds and sinks.
     */
    @Override
    public AamZone getAamZoneWithChildren(int zoneId) {
        // Used by findById; the binds loaded here are only those in which the zone is the parent.
        return relationChildren.selectOneOpt(dsConf, CHILDREN_JOIN + "where z.id = :id", params("id", zoneId))
                .orElse(null);
    }

    @Override
    public AamZone getAamZoneWithChildrenByClientId(String clientId) {
        // Same load, keyed by clientid instead of id; null when no zone has that clientid.
        return relationChildren.selectOneOpt(dsConf, CHILDREN_JOIN + "where z.clientid = :clientId",
                params("clientId", clientId)).orElse(null);
    }

    /**
     * Content zones, sorted by name; with a source id only those whose prop has that source.
     */
    @Override
    public List<AamZone> getPureContentZones(Integer sinkId) {
        Map<String, Object> params = params("type", NetspkEAamZoneType.CONTENT.getCode());
        String where = "where z.type = :type";
        // The argument is matched against aam_prop_source.sourceid of the zone's prop (zp from
        // PROP_JOIN), and null lists every content zone. A zone without a prop never passes the
        // exists test.
        if (sinkId != null) {
            where += " and exists(select 1 from aam_prop_source aps where aps.propid = zp.id and aps.sourceid = :sourceId)";
            params.put("sourceId", sinkId);
        }
        return relationProp.selectMany(dsConf, PROP_JOIN + where + " order by z.name, z.id", params);
    }

    /**
     * Number of physical levels below the zone (0 when it has no physical child).
     */
    @Override
    public int getMaxChildDepth(int zoneId) {
        // Each recursion step adds 1 to depth, and the query returns the largest depth, or 0
        // through coalesce when there is no physical child. Example: zone 1 with physical child 2,
        // which has physical child 3, gives depths 1 and 2 and returns 2. Since depth is part of
        // each row, union does not stop at revisited zones; the depth < 1000 bound ends a loop of
        // binds, so the result never exceeds 1000.
        Integer depth = jdbc.queryForObject("with recursive sub(id, depth) as ("
                        + "select zb.childid, 1 from aam_zone_bind zb join aam_zone c on c.id = zb.childid "
                        + "where zb.zoneid = :zoneId and c.type = :type "
                        + "union "
                        + "select zb.childid, sub.depth + 1 from aam_zone_bind zb join aam_zone c on c.id = zb.childid "
                        + "join sub on zb.zoneid = sub.id where c.type = :type and sub.depth < :maxDepth) "
                        + "select coalesce(max(depth), 0) from sub",
                Map.of("zoneId", zoneId, "type", NetspkEAamZoneType.PHYSICAL.getCode(), "maxDepth", 1000),
                Integer.class);
        return depth == null ? 0 : depth;
    }

    /**
     * Number of physical ancestors of the zone (0 for the root zone).
     */
    @Override
    public int getMaxParentDepth(int zoneId) {
        // Mirrors getMaxChildDepth upward through binds whose parent is physical; with several
        // physical parents, the longest chain wins. Example: zone 5 under zone 3, which is under
        // root 1, gives 2.
        Integer depth = jdbc.queryForObject("with recursive sup(id, depth) as ("
                        + "select zb.zoneid, 1 from aam_zone_bind zb join aam_zone p on p.id = zb.zoneid "
                        + "where zb.childid = :zoneId and p.type = :type "
                        + "union "
                        + "select zb.zoneid, sup.depth + 1 from aam_zone_bind zb join aam_zone p on p.id = zb.zoneid "
                        + "join sup on zb.childid = sup.id where p.type = :type and sup.depth < :maxDepth) "
                        + "select coalesce(max(depth), 0) from sup",
                Map.of("zoneId", zoneId, "type", NetspkEAamZoneType.PHYSICAL.getCode(), "maxDepth", 1000),
                Integer.class);
        return depth == null ? 0 : depth;
    }

    @Override
    public List<AamZone> getAll() {
        // Returns every zone with its ZONE prop in id order; params() with no pairs still supplies
        // zoneObjType.
        return relationProp.selectMany(dsConf, PROP_JOIN + "order by z.id", params());
    }

    /**
     * Zones of the types with their prop, binds and sinks.
     */
    @Override
    public List<AamZone> getZones(List<NetspkEAamZoneType> zoneType) {
        // A null or empty type list returns an empty list without a query.
        if (zoneType == null || zoneType.isEmpty()) {
            return List.of();
        }
        return relationChildren.selectMany(dsConf, CHILDREN_JOIN + "where z.type in (:types) order by z.id",
                params("types", codes(zoneType)));
    }

    /**
     * The physical zone with no physical parent; with several, the one with the lowest id.
     * Throws NoRecordException when there is none.
     */
    @Override
    public AamZone getRootZone() {
        // The not exists test keeps the physical zones that no physical zone binds as a child; a
        // content zone binding them does not count.
        List<AamZone> roots = relationProp.selectMany(dsConf, PROP_JOIN + "where z.type = :physical "
                        + "and not exists(select 1 from aam_zone_bind pb join aam_zone p on p.id = pb.zoneid "
                        + "where pb.childid = z.id and p.type = :physical) order by z.id",
                params("physical", NetspkEAamZoneType.PHYSICAL.getCode()));
        if (roots.isEmpty()) {
            throw new NoRecordException("No root zone");
        }
        return roots.get(0);
    }

    /**
     * When the engine started playing into the zone (aam_prop_stat of its ZONE prop); null when
     * nothing plays.
     */
    @Override
    public LocalDateTime getZoneStarted(int zoneId) {
        // The ZONE prop's stat row shares the prop's id (ps.id = ap.id). The extractor reads only
        // the earliest non-null started value and returns null when there is no row, where
        // queryForObject would throw instead.
        return jdbc.query("select ps.started from aam_prop_stat ps join aam_prop ap on ap.id = ps.id "
                        + "where ap.objecttype = :zoneObjType and ap.objectid = :zoneId and ps.started is not null "
                        + "order by ps.started limit 1",
                params("zoneId", zoneId),
                (ResultSetExtractor<LocalDateTime>) rs -> rs.next() ? rs.getObject(1, LocalDateTime.class) : null);
    }
}
