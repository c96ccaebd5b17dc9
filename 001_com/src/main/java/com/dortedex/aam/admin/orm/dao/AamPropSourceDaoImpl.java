/*
 * Reads and writes the rows of aam_prop_source, which attach a device source to an aam_prop row,
 * with each attachment's priority, enable, mute and volume. Queries go through the nnmapper
 * Relation and RsCommand helpers with dsConf; only existsByIdInZone uses the JdbcTemplate
 * directly. Zone lookups join aam_prop and match its objecttype to the ZONE code and its objectid
 * to the zone id. The highest and lowest priority lookups and renumberPriorities filter on the
 * same category type and SourcePriorityGroup bounds. renumberPriorities locks those rows before
 * rewriting their priorities in one update.
 */
package com.dortedex.aam.admin.orm.dao;

import com.dortedex.aam.admin.api.json.SourcePriorityGroup;
import com.dortedex.aam.admin.api.json.ZoneSourceJson;
import com.dortedex.aam.admin.db.model.sub.AamDevSource;
import com.dortedex.aam.admin.db.model.sub.AamPropSource;
import com.dortedex.aam.admin.db.model.sub.CctRoutersNumber;
import com.dortedex.aam.admin.db.model.sub.CctUsers;

import cz.nn.common.basic.data.NeedOneUtil;
import cz.nn.common.spring.web.error.AxisErrorException;
import cz.nn.common.spring.web.error.AxisErrorResponse;
import cz.nn.netspeaker.common.gen.enums.CcEDestType;
import cz.nn.netspeaker.common.gen.enums.NetspkEAamControlType;
import cz.nn.netspeaker.common.gen.enums.NetspkEAamPropType;
import cz.nn.netspeaker.common.gen.enums.NetspkEAamSourceCategory;
import cz.nn.netspeaker.common.gen.enums.NetspkEAamSourceType;
import cz.nn.netspeaker.common.gen.enums.NetspkEAamZoneType;
import cz.nn.netspeaker.common.gen.enums.converter.NetspkEAamDefaultBoolConverter;
import cz.nn.nnmapper.DSConf;
import cz.nn.nnmapper.Relation;
import cz.nn.nnmapper.RsCommand;
import cz.nn.nnmapper.ToOne;
import cz.nn.nnmapper.ToOnePrim;

import java.util.List;
import java.util.Map;
import java.util.Optional;

import lombok.extern.slf4j.Slf4j;

import org.springframework.dao.EmptyResultDataAccessException;
import org.springframework.data.domain.Pageable;
import org.springframework.http.HttpStatus;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.stereotype.Repository;

/**
 * DAO implementation for Aam Property Source table.
 */
@Slf4j
@Repository
public class AamPropSourceDaoImpl implements AamPropSourceDao {

  /**
   * Mapper configuration passed to every Relation and RsCommand call in this class.
   */
  private final DSConf dsConf;
  /**
   * Used only by existsByIdInZone; all other queries go through dsConf.
   */
  private final NamedParameterJdbcTemplate jdbc;

  /**
   * Shared relation with alias s, used by loadPropSourceByPropId and findByZoneAndSource. The SQL
   * fragment in findByZoneAndSource names columns as s.propid and s.sourceid, so the alias has to
   * stay s.
   */
  Relation<AamPropSource> relation = new Relation<>(AamPropSource.class).withAlias("s");

  public AamPropSourceDaoImpl(DSConf dsConf, NamedParameterJdbcTemplate jdbc) {
    this.dsConf = dsConf;
    this.jdbc = jdbc;
  }

  @Override
  public boolean existsByIdInZone(int propSourceId, int zoneId) {
    // Selects a constant 1 when the prop source belongs to the zone's property. queryForObject
    // throws EmptyResultDataAccessException when no row matches, and that is caught and mapped to
    // false; a found row gives 1, so the Optional is present and the result is true.
    String sql = """
        select 1 \
         from aam_prop_source aps \
            join aam_prop ap on aps.propid = ap.id \
         where aps.id = :id and ap.objecttype = :objectType and ap.objectid = :zoneId\s""";
    Map<String, Object> params = Map.of("id", propSourceId, "zoneId", zoneId, "objectType",
        NetspkEAamPropType.ZONE.getCode());
    try {
      return Optional.ofNullable(jdbc.queryForObject(sql, params, Integer.class)).isPresent();
    } catch (EmptyResultDataAccessException e) {
      return false;
    }
  }

  @Override
  public Optional<AamPropSource> findById(int propSourceId) {
    // Local relation with AamDevSource joined, so the result carries its device source; the shared
    // field has no joins.
    Relation<AamPropSource> relation = new Relation<>(AamPropSource.class)
        .withJoins(new ToOnePrim<>(AamDevSource.class)
        );

    return relation.loadOneByIdOpt(dsConf, propSourceId);
  }

  @Override
  public List<SourceZonePriorityRaw> findSourceZones(int devSourceId) {
    // One row per zone property the device source is attached to, giving the attachment's priority
    // and the zone id, aliased as priority and zone_id for the SourceZonePriorityRaw result.
    String sql = """
        select aps.priority priority, ap.objectid zone_id from aam_prop_source aps \
        join aam_prop ap on ap.id = aps.propid \
        where aps.sourceid = :devSourceId \
        and ap.objecttype = :objectType\s""";

    Map<String, Object> params = Map.of(
        "devSourceId", devSourceId,
        "objectType", NetspkEAamPropType.ZONE.getCode()
    );

    return RsCommand.getManyFlat(dsConf, SourceZonePriorityRaw.class, sql, params);
  }

  @Override
  public List<AamPropSource> findByDevSourceAndProp(int devSourceId, int propId) {
    Relation<AamPropSource> relation = new Relation<>(AamPropSource.class);
    // Equality match on both sourceid and propid; every matching row is returned.
    return relation.loadManyByFields(dsConf, Map.of("sourceid", devSourceId, "propid", propId));
  }

  @Override
  public List<AamPropSource> findByDevSource(int devSourceId) {
    Relation<AamPropSource> relation = new Relation<>(AamPropSource.class);
    // Every attachment of the device source, whatever object type its property has.
    return relation.loadManyByFields(dsConf, Map.of("sourceid", devSourceId));
  }

  @Override
  public List<AamPropSource> findByObjectIdAndObjectType(int objectId, int objectType, String query, Pageable pageable) {
    // Sorted by category type, then by priority from high to low. The left join keeps sources that
    // have no category. A query keeps the sources whose name starts with it. Offset and limit come
    // from the page, so page 2 of size 20 means offset 20, limit 20.
    var selSql =
        """
            select aps.id id, aps.uuid, aps.propid propid, aps.sourceid sourceid, aps.priority priority, \
                 aps.enable "enable", aps.mute mute, aps.volume volume \
              from aam_prop ap \
                join aam_prop_source aps on aps.propid = ap.id \
                join aam_dev_source ads on aps.sourceid = ads.id \
                left join aam_category ac on ac.id = ads.categoryid \
             where ap.objectid = :objectId and ap.objecttype = :objectType \
               and (:query = '' or ads.name like :query || '%') \
              order by ac.type asc, aps.priority desc \
              offset :offset \
              limit :limit""";
    Map<String, Object> params = Map.of(
        "objectId", objectId,
        "objectType", objectType,
        "query", query == null ? "" : query,
        "offset", pageable.getOffset(),
        "limit", pageable.getPageSize()
    );

    return RsCommand.getManyFlat(dsConf, AamPropSource.class, selSql, params);
  }

  @Override
  public List<AamPropSource> findByPropId(int propId) {
    // The aliases ps and ds must match the join and where clause written in selSql below; each
    // result carries its joined device source.
    Relation<AamPropSource> relation = new Relation<>(AamPropSource.class).withAlias("ps")
        .withJoins(
            new ToOnePrim<>(AamDevSource.class).withAlias("ds")
        );

    var selSql =
        """
            join aam_dev_source ds on ps.sourceid = ds.id where ps.propid = :propId""";

    Map<String, Object> params = Map.of("propId", propId);

    return relation.loadMany(dsConf, selSql, params);

  }

  @Override
  public List<AamPropSource> findByZone(int zoneId) {
    // Only paging sources point their propid at a CCT user, so that join also matches the type.
    Relation<AamPropSource> relation = new Relation<>(AamPropSource.class).withAlias("ps")
        .withJoins(
            new ToOnePrim<>(AamDevSource.class).withAlias("ds").withJoins(
                new ToOnePrim<>(CctUsers.class).withAlias("ccu").withJoins(
                    new ToOne<>(CctRoutersNumber.class).withAlias("crn")))
        );

    // The prop and dev source joins are inner. The two left joins keep sources that have no CCT
    // user or no router number. Rows are sorted by priority from high to low, and ties are broken
    // by id ascending, so the order is stable.
    var selSql =
        """
            join aam_prop p on p.id = ps.propid \
            join aam_dev_source ds on ps.sourceid = ds.id \
            left join cct_users ccu on (ccu.id = ds.propid and (ds.type = :paging or ds.type = :paging2way)) \
            left join cct_routers_number crn on (ccu.id = crn.dest_id and crn.dest_type = :destType) \
            where p.objecttype = :objectType and p.objectid = :zoneId order by ps.priority desc, ps.id""";

    // Both paging codes are bound, so one-way and two-way paging sources both get their user.
    // destType keeps only router numbers aimed at a user.
    Map<String, Object> params = Map.of(
        "paging", NetspkEAamSourceType.PAGING.getCode(),
        "paging2way", NetspkEAamSourceType.PAGING_2WAY.getCode(),
        "destType", CcEDestType.USER.getCode(),
        "objectType", NetspkEAamPropType.ZONE.getCode(),
        "zoneId", zoneId
    );

    return relation.selectMany(dsConf, selSql, params);
  }

  @Override
  public int countByObjectIdAndObjectType(int objectId, int objectType, String query) {
    // Same joins and filters as findByObjectIdAndObjectType, without sorting or paging, so it
    // counts the rows that query pages through. count(*) always returns exactly one row.
    var countSql =
        """
            select count(*) from aam_prop ap join aam_prop_source aps on ap.id = aps.propid \
                join aam_dev_source ads on aps.sourceid = ads.id \
             where ap.objectid = :objectId and ap.objecttype = :objectType \
               and (:query = '' or ads.name like :query || '%')""";

    Map<String, Object> countParams = Map.of(
        "objectId", objectId,
        "objectType", objectType,
        "query", query == null ? "" : query
    );

    Long count = RsCommand.selectOneScalar(dsConf, Long.class, countSql, countParams);
    // Narrowed to int; a count above Integer.MAX_VALUE would wrap.
    return count.intValue();
  }

  @Override
  public void delete(int propSourceId) {
    Relation<AamPropSource> propSrcRel = new Relation<>(AamPropSource.class);
    // Deletes by primary key only; the owning aam_prop row is not touched.
    propSrcRel.deleteOneById(dsConf, propSourceId);
  }

  @Override
  public void update(int propSourceId, ZoneSourceJson zoneSourceJson) {
    // Like createOrUpdateAamPropSource, this relation is built with withNonUpdatableNulls.
    // The entity sets only id, sourceid, enable and mute.
    Relation<AamPropSource> propSrcRel = new Relation<>(AamPropSource.class).withNonUpdatableNulls();

    AamPropSource propSrc = new AamPropSource();
    propSrc.setId(propSourceId);
    propSrc.setSourceid(zoneSourceJson.getSourceId());
    // convertToDatabaseColumn turns the JSON Boolean flags into the values stored in the enable
    // and mute columns.
    propSrc.setEnable(new NetspkEAamDefaultBoolConverter().convertToDatabaseColumn
        (zoneSourceJson.getEnabled()));
    propSrc.setMute(new NetspkEAamDefaultBoolConverter().convertToDatabaseColumn
        (zoneSourceJson.getMuted()));

    propSrcRel.save(dsConf, propSrc);
  }

  @Override
  public AamPropSource loadPropSource(int propSourceId) {
    Relation<AamPropSource> relation = new Relation<>(AamPropSource.class);
    // Unlike findById, this relation has no joins, so only the prop source's own columns are
    // loaded.
    return relation.loadOneById(dsConf, propSourceId);
  }

  @Override
  public int createOrUpdateAamPropSource(AamPropSource aamPropSource) {
    // Null fields are left out of both insert and update. The id is read from the entity after
    // save returns.
    Relation<AamPropSource> relation =
        new Relation<>(AamPropSource.class).withNonInsertableNulls().withNonUpdatableNulls();
    relation.save(dsConf, aamPropSource);
    return aamPropSource.getId();
  }

  @Override
  public Integer findHighestPriorityByCategoryAndPriorityGroup(NetspkEAamSourceCategory category,
                                                               SourcePriorityGroup priorityGroup) {
    // Highest priority among sources whose category has the given type and whose priority lies
    // within the group's bounds, both ends included. Because the where clause tests ac.type, a
    // source with no category never matches despite the left join. When nothing matches, max
    // yields SQL null, which the Integer return type can carry.
    var maxPrioSql = """
        select max(aps.priority)  \
         from aam_prop_source aps join aam_dev_source ads on ads.id = aps.sourceid \
         left join aam_category ac on ac.id = ads.categoryid \
         where ac.type = :category \
           and aps.priority between :lower and :upper""";

    Map<String, Object> maxPrioParams = Map.of(
        "category", category.getCode(),
        "lower", priorityGroup.lowerBoundary(),
        "upper", priorityGroup.upperBoundary()
    );

    return RsCommand.selectOneScalar(dsConf, Integer.class, maxPrioSql, maxPrioParams);
  }

  @Override
  public Integer findLowestPriorityByCategoryAndPriorityGroup(NetspkEAamSourceCategory category,
                                                              SourcePriorityGroup priorityGroup) {
    // Same filter as the highest-priority lookup, but it takes min instead of max.
    var maxPrioSql = """
        select min(aps.priority)  \
         from aam_prop_source aps join aam_dev_source ads on ads.id = aps.sourceid \
         left join aam_category ac on ac.id = ads.categoryid \
         where ac.type = :category \
           and aps.priority between :lower and :upper""";

    Map<String, Object> maxPrioParams = Map.of(
        "category", category.getCode(),
        "lower", priorityGroup.lowerBoundary(),
        "upper", priorityGroup.upperBoundary()
    );

    return RsCommand.selectOneScalar(dsConf, Integer.class, maxPrioSql, maxPrioParams);
  }

  @Override
  public void renumberPriorities(int categoryCode, SourcePriorityGroup priorityGroup) {
    log.debug("Renumbering zone source priorities for category {} and priority group {}",
        categoryCode, priorityGroup);
    log.debug("Locking rows");
    // Locks every row that the update below will rewrite, using the same category and bound
    // filter. nowait makes the select fail at once, instead of waiting, if another transaction
    // holds any of these rows. The locks last until the surrounding transaction ends, so they
    // cover the update only when both statements run in the same transaction.
    String lockSql = """
        select aps.* \
           from aam_prop_source aps join aam_dev_source ads on ads.id = aps.sourceid \
         left join aam_category ac on ac.id = ads.categoryid \
         where ac.type = :category \
           and aps.priority between :lower and :upper \
         for update of aps nowait""";

    Map<String, Object> lockParams = Map.of(
        "category", categoryCode,
        "lower", priorityGroup.lowerBoundary(),
        "upper", priorityGroup.upperBoundary()
    );

    List<AamPropSource> rows = RsCommand.getManyFlat(dsConf, AamPropSource.class, lockSql, lockParams);
    log.debug("{} rows locked", rows.size());
    // An empty group has nothing to renumber, so the step calculation and the update are skipped.
    if (rows.size() == 0) return;

    // Integer division by the row count plus the 5-step offset, capped at 50. Example: bounds 100
    // and 1100 with 10 rows give 1000 / 15 = 66, capped to 50.
    int step = Math.min((priorityGroup.upperBoundary() - priorityGroup.lowerBoundary()) / (rows.size() + 5), 50);
    // Step 0 means the group's range is too narrow for the number of rows, so distinct priorities
    // cannot be assigned.
    if (step == 0)
      throw new AxisErrorException(
          new AxisErrorResponse("Too many sources assigned to a zone.", HttpStatus.UNPROCESSABLE_ENTITY)
      );
    log.debug("Renumbering priorities with step {}", step);

    // Rows are numbered by current priority, ascending, so their relative order is kept; equal old
    // priorities get distinct new ones in no fixed order. Row n gets (n + 5) * step + lower. With
    // lower 100, step 50 and 10 rows, the values run 400, 450 and on up to 850. Since step is at
    // most range / (rows + 5), the last value never exceeds upper, and the lowest is lower + 6 *
    // step.
    String renumberSql = """
        with new_priorities as  (
           select (row_number() over (order by aps.priority))*:step + :lower + 5*:step as new_priority,
                  aps.priority,\s
                  aps.id
           from aam_prop_source aps
           join aam_dev_source ads on aps.sourceid = ads.id
         left join aam_category ac on ac.id = ads.categoryid   where ac.type = :category and aps.priority between :lower and :upper\s
        )
        update aam_prop_source aps
           set priority = np.new_priority
        from new_priorities np\s
         where np.id = aps.id;""";

    Map<String, Object> renumberParams = Map.of(
        "category", categoryCode,
        "step", step,
        "lower", priorityGroup.lowerBoundary(),
        "upper", priorityGroup.upperBoundary()
    );
    // The update applies the category and bound filters again in its own subquery; it does not
    // reuse the list of locked rows.
    RsCommand.execute(dsConf, renumberSql, renumberParams);

    log.info("{} zone source assignment priorities renumbered (category={}, priority group={}, step={})",
        rows.size(), categoryCode, priorityGroup, step);
  }

  @Override
  public void saveAamPropSource(AamPropSource aamPropSource) {
    // A missing priority defaults to the lower bound of the LOW group.
    if (aamPropSource.getPriority() == null) aamPropSource.setPriority(SourcePriorityGroup.LOW.lowerBoundary());
    // Same null handling as createOrUpdateAamPropSource, but the id is not returned.
    Relation<AamPropSource> relation = new Relation<>(AamPropSource.class)
        .withNonUpdatableNulls()
        .withNonInsertableNulls();
    relation.save(dsConf, aamPropSource);
  }

  @Override
  public List<ZoneSourceGlobRaw> findZoneSourcesGlobal(int category) {
    // One row per attachment to a CONTENT zone whose source category has the given type, highest
    // priority first. preceding_id is lag over the same order, so it holds the id of the row just
    // above in this list and is null on the first row. scheds_count counts scheduler rows of one
    // fixed type whose extid is this prop source. ctrls_count counts the prop-source trigger
    // controls aimed at it.
    var selSql =
        """
            select aps.id id, aps.sourceid source_id, ads."name" source_name,
                 az.id zone_id, az."name" zone_name, az.type zone_type,
                 aps.priority priority,
                 lag (aps.id) over(order by aps.priority desc) preceding_id,
                 (select count(*) from db_itf_schedulers where extid=aps.id and "type"=983041) scheds_count,
                 (select count(*) from aam_dev_accessory_control where targetid=aps.id and "type"=:zoneSourceTrigger) ctrls_count
              from aam_prop ap\s
                join aam_prop_source aps on aps.propid = ap.id\s
                join aam_dev_source ads on aps.sourceid = ads.id
                join aam_zone az on ap.objectid = az.id
             left join aam_category ac on ac.id = ads.categoryid
              where ap.objecttype = :zoneObjectType and az."type" = :zoneType
             and ac.type = :category\s
              order by aps.priority desc\s
            """;
    Map<String, Object> params = Map.of(
        "zoneSourceTrigger", NetspkEAamControlType.PROP_SOURCE_TRIGGER.getCode(),
        "zoneObjectType", NetspkEAamPropType.ZONE.getCode(),
        "zoneType", NetspkEAamZoneType.CONTENT.getCode(),
        "category", category
    );

    return RsCommand.getManyFlat(dsConf, ZoneSourceGlobRaw.class, selSql, params);
  }

  @Override
  public List<ZoneSourceGlobRaw> findZoneAndDevSinkSourcesGlobal(int category,
                                                                  List<NetspkEAamZoneType> zoneTypes) {
    // Like findZoneSourcesGlobal, but it also returns attachments to device sinks. The zone join
    // is a left join limited to zone props of the listed types, so dev sink rows come back with
    // null zone columns. lag runs over the combined list, so preceding_id can point to a row of
    // the other kind.
    var selSql =
        """
            select aps.id id, aps.sourceid source_id, ads."name" source_name,
                 az.id zone_id, az."name" zone_name, az.type zone_type,
                 aps.priority priority,
                 lag (aps.id) over(order by aps.priority desc) preceding_id,
                 (select count(*) from db_itf_schedulers where extid=aps.id and "type"=983041) scheds_count,
                 (select count(*) from aam_dev_accessory_control where targetid=aps.id and "type"=:zoneSourceTrigger) ctrls_count
              from aam_prop ap\s
                join aam_prop_source aps on aps.propid = ap.id\s
                join aam_dev_source ads on aps.sourceid = ads.id
             left join aam_zone az on (ap.objectid = az.id and az."type" in (:zoneTypes) and ap.objecttype = :zoneObjectType)
             left join aam_category ac on ac.id = ads.categoryid
              where ((ap.objecttype = :zoneObjectType and az."type" in (:zoneTypes)) or (ap.objecttype = :devSinkObjectType))
             and ac.type = :category\s
              order by aps.priority desc\s
            """;

    Map<String, Object> params = Map.of(
        "zoneSourceTrigger", NetspkEAamControlType.PROP_SOURCE_TRIGGER.getCode(),
        "zoneObjectType", NetspkEAamPropType.ZONE.getCode(),
        "devSinkObjectType", NetspkEAamPropType.DEV_SINK.getCode(),
        "zoneTypes", zoneTypes.stream().map(NetspkEAamZoneType::getCode).toList(),
        "category", category
    );

    return RsCommand.getManyFlat(dsConf, ZoneSourceGlobRaw.class, selSql, params);
  }

  @Override
  public Optional<AamPropSource> loadPropSourceByPropId(int propId, int sourceId) {
    // Uses the shared relation; the rows matching both the prop and the source are handed to
    // NeedOneUtil.getOneOpt.
    return NeedOneUtil.getOneOpt(relation.loadManyByFields(dsConf, Map.of("propid", propId, "sourceid", sourceId)),
        AamPropSource.class);
  }

  @Override
  public Optional<AamPropSource> findByZoneAndSource(int zoneId, int sourceId) {
    // The fragment relies on the alias s of the shared relation; only the ZONE property of the
    // given zone matches.
    return NeedOneUtil.getOneOpt(relation.selectMany(dsConf, """
        join aam_prop p on p.id=s.propid where s.sourceid=:sourceId and p.objecttype=:objectType and p.objectid=:objectId""",
        Map.of("sourceId", sourceId, "objectType", NetspkEAamPropType.ZONE.getCode(), "objectId", zoneId)),
        AamPropSource.class);
  }

  @Override
  public void delete(int sourceId, int zoneId) {
    // Removes the source from every ZONE property of the zone in one statement; the source's other
    // attachments stay.
    RsCommand.execute(dsConf, """
        delete from aam_prop_source where sourceid=:sourceId and propid in (select id from aam_prop where objecttype=:objectType and objectId=:zoneId)""",
        Map.of("sourceId", sourceId, "objectType", NetspkEAamPropType.ZONE.getCode(), "zoneId", zoneId));
  }
}
