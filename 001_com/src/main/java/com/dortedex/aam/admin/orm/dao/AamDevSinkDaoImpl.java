/*
 * Reads and writes device sink rows in two ways: through the nnmapper Relation and RsCommand API
 * using the injected DSConf, and through plain SQL on the NamedParameterJdbcTemplate for two
 * database functions. Each method builds its own Relation. For joined reads it also builds a Join
 * tree, and each alias in that tree must match the alias of the same table in the SQL text passed
 * with it. saveAamDevSink calls getDefaultDevId to fill a missing device id before saving.
 */
package com.dortedex.aam.admin.orm.dao;

import com.dortedex.aam.admin.db.model.sub.AamDev;
import com.dortedex.aam.admin.db.model.sub.AamDevSink;
import com.dortedex.aam.admin.db.model.sub.AamDevSource;
import com.dortedex.aam.admin.db.model.sub.AamProp;
import com.dortedex.aam.admin.db.model.sub.AamPropSource;

import cz.nn.netspeaker.common.gen.enums.NetspkEAamPropType;
import cz.nn.netspeaker.common.gen.enums.NetspkEAamSourceType;
import cz.nn.nnmapper.DSConf;
import cz.nn.nnmapper.Join;
import cz.nn.nnmapper.Relation;
import cz.nn.nnmapper.RsCommand;
import cz.nn.nnmapper.ToMany;
import cz.nn.nnmapper.ToOne;
import cz.nn.nnmapper.ToOnePrim;
import cz.nn.nnmapper.handle.Handle;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.ResultSetExtractor;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.stereotype.Component;

@Component
public class AamDevSinkDaoImpl implements AamDevSinkDao {

  @Autowired
  private DSConf dsConf;

  private final NamedParameterJdbcTemplate jdbc;

  private final Relation<AamDevSink> relation = new Relation<>(AamDevSink.class);

  /**
   * Only jdbc comes through the constructor; dsConf is field-injected by Spring after
   * construction, so it cannot be used inside the constructor.
   */
  public AamDevSinkDaoImpl(NamedParameterJdbcTemplate jdbc) {
    this.jdbc = jdbc;
  }

  @Override
  public Integer createDevSinkWithDefaults(Integer deviceId, Integer outputGain) {
    // The handle is opened per call and closed by try-with-resources, even when the insert throws.
    try (Handle handle = dsConf.createHandle()) {
      Map<String, Object> updateMap = new HashMap<>();
      updateMap.put("devid", deviceId);
      // A null outputGain leaves the volume column out of the insert so the database default
      // applies. For example, deviceId 7 with a null gain inserts only devid=7 and reads back the
      // generated id.
      if (outputGain != null) {
        updateMap.put("volume", outputGain);
      }
      Map<String, Object> returned =
          RsCommand.insertAndGetDefaults(handle, "aam_dev_sink", updateMap, List.of("id"));
      return (Integer) returned.get("id");
    }
  }

  @Override
  public AamDevSink getAamDevSink(Integer sinkId) {
    Relation<AamDevSink> relation = new Relation<>(AamDevSink.class);
    return relation.loadOneById(dsConf, sinkId);
  }

  @Override
  public AamDevSink getAamDevSinkWithDev(Integer sinkId) {
    // The join tree mirrors the SQL below: s is the sink, apds its property, d its device and dsrc
    // the sources of that device. Every join is a left join, so a sink with no property or device
    // still yields a row.
    Relation<AamDevSink> relationJoined = new Relation<>(AamDevSink.class)
        .withAlias("s")
        .withJoins(new Join[]{
            new ToOne(AamProp.class).withAlias("apds"),
            new ToOnePrim(AamDev.class).withAlias("d").withJoins(new Join[]{
                new ToMany(AamDevSource.class).withAlias("dsrc")
            })
        });
    // The property join also checks objecttype DEV_SINK, so a property of another object type that
    // has the same objectid is not matched.
    return relationJoined.selectOne(
        dsConf,
        " left join aam_prop apds on apds.objecttype = " + NetspkEAamPropType.DEV_SINK.getCode() + " and apds.objectid = s.id "
        + " left join aam_dev d on d.id = s.devid "
        + " left join aam_dev_source dsrc on dsrc.devid = d.id "
        + " where s.id = :sinkId",
        Map.of("sinkId", sinkId)
    );
  }

  @Override
  public Optional<AamDevSink> getAamDevSinkWithSource(Integer sinkId) {
    Relation<AamDevSink> relation = new Relation<>(AamDevSink.class)
        .withAlias("adsi")
        .withJoins(new Join[]{
            new ToOne(AamProp.class).withAlias("ap").withJoins(new Join[]{
                new ToOne(AamPropSource.class).withAlias("aps").withJoins(new Join[]{
                    new ToOnePrim(AamDevSource.class).withAlias("ads")
                })
            })
        });

    // Only the device source join is an inner join. A sink with no property, no property source,
    // or whose source type is neither PAGING_2WAY nor WEB produces no row, and the result is an
    // empty Optional.
    String joinQuery = "left join aam_prop ap on ap.objectid = adsi.id and ap.objecttype = " + NetspkEAamPropType.DEV_SINK.getCode() + " "
        + "left join aam_prop_source aps on aps.propid = ap.id "
        + "join aam_dev_source ads on ads.id = aps.sourceid and ads.type in (:srcTypes) "
        + "where adsi.id = :sinkId";

    return relation.selectOneOpt(
        dsConf,
        joinQuery,
        Map.of("sinkId", sinkId, "srcTypes", List.of(
            Integer.valueOf(NetspkEAamSourceType.PAGING_2WAY.getCode()),
            Integer.valueOf(NetspkEAamSourceType.WEB.getCode()))
        ));
  }

  @Override
  public AamDevSink updateAamDevSink(AamDevSink aamDevSink) {
    Relation<AamDevSink> relation = new Relation<>(AamDevSink.class).withNonUpdatableNulls();
    relation.save(dsConf, aamDevSink);
    return aamDevSink;
  }

  @Override
  public List<AamDevSink> listByDevId(Integer devId) {
    Relation<AamDevSink> relation = new Relation<>(AamDevSink.class);
    return relation.loadManyByFields(dsConf, Map.of("devid", devId));
  }

  @Override
  public AamDevSink getByDevId(Integer devId) {
    Relation<AamDevSink> relation = new Relation<>(AamDevSink.class);
    // get(0) throws IndexOutOfBoundsException when the device has no sink. With several sinks, the
    // one returned depends on the order loadManyByFields gives.
    return relation.loadManyByFields(dsConf, Map.of("devid", devId)).get(0);
  }

  @Override
  public AamDevSink saveAamDevSink(AamDevSink aamDevSink) {
    Relation<AamDevSink> relation = new Relation<>(AamDevSink.class).withNonInsertableNulls();
    // A sink without a device id is attached to the default device before saving. If the function
    // yields no row, devid stays null.
    if (aamDevSink.getDevid() == null) {
      aamDevSink.setDevid(getDefaultDevId());
    }
    relation.save(dsConf, aamDevSink);
    return aamDevSink;
  }

  @Override
  public Integer getDefaultDevId() {
    String sql = "SELECT nnf_aam_get_default_dev_id() id";
    // The cast selects the ResultSetExtractor overload, so getId receives the whole result set
    // rather than one row at a time.
    return jdbc.query(sql, (ResultSetExtractor<Integer>) this::getId);
  }

  @Override
  public List<AamDevSink> getAll() {
    Relation<AamDevSink> relation = new Relation<>(AamDevSink.class);
    return relation.loadManyAll(dsConf);
  }

  /**
   * Keeps the id of the last row and returns null when there are no rows. Unlike mapSink, a SQL
   * NULL id is read as 0, because getInt returns 0 for NULL.
   */
  private Integer getId(ResultSet rs) throws SQLException {
    Integer result = null;
    while (rs.next()) {
      result = rs.getInt("id");
    }
    return result;
  }

  /**
   * getInt returns 0 for a SQL NULL, so wasNull turns that back into null. A row with a NULL
   * sinkid becomes a null list entry rather than 0.
   */
  private static Integer mapSink(ResultSet rs, int rowNum) throws SQLException {
    Integer sinkId = rs.getInt("sinkid");
    if(rs.wasNull()) {
      sinkId = null;
    }
    return sinkId;
  }

  @Override
  public List<Integer> getZonesBySink(Integer sinkId) {
    // The function result is aliased sinkid so that mapSink can read it by that name. Each
    // returned row becomes one list element.
    String sqlZone = "select nnf_AAM_GET_SINK_CONTENT_ZONE_Q1(:sinkId) as sinkid";
    Map<String, Integer> paramsZone = Map.of("sinkId", sinkId);
    return jdbc.query(sqlZone, paramsZone, (RowMapper<Integer>) AamDevSinkDaoImpl::mapSink);
  }

  @Override
  public Optional<AamDevSink> getByIdOptional(Integer streamid) {
    // The streamid argument is bound as sinkId. The result is empty when no sink has that id; when
    // one does, the device join is a left join, so a missing device still returns the sink.
    Relation<AamDevSink> relationJoined = new Relation<>(AamDevSink.class)
        .withAlias("s")
        .withJoins(new Join[]{
            new ToOnePrim(AamDev.class).withAlias("d")
        });
    return relationJoined.selectOneOpt(
        dsConf,
        " left join aam_dev d on d.id = s.devid "
            + " where s.id = :sinkId",
        Map.of("sinkId", streamid)
    );
  }
}
