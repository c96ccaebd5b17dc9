/*
 * Loads AamSession rows together with their device source, that source's category and
 * property-source links, and the session's own property. It does this by pairing one shared
 * Relation join graph with the fixed APPEND_SQL join text. getByPropAndDevsrc instead uses a bare
 * Relation without joins and throws a not-found AxisErrorException when nothing matches.
 * getSessionsZones bypasses the mapper and calls a database function through
 * NamedParameterJdbcTemplate.
 */
package com.dortedex.aam.admin.orm.dao;

import com.dortedex.aam.admin.db.model.sub.AamCategory;
import com.dortedex.aam.admin.db.model.sub.AamDevSource;
import com.dortedex.aam.admin.db.model.sub.AamProp;
import com.dortedex.aam.admin.db.model.sub.AamPropSource;
import com.dortedex.aam.admin.db.model.sub.AamSession;
import com.dortedex.aam.admin.error.SourceExceptionCodes;

import cz.nn.common.spring.web.error.AxisErrorException;
import cz.nn.common.spring.web.error.ExceptionCodesUtils;
import cz.nn.nnmapper.DSConf;
import cz.nn.nnmapper.Relation;
import cz.nn.nnmapper.ToMany;
import cz.nn.nnmapper.ToOnePrim;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.http.HttpStatus;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.stereotype.Component;

@Component
public class AamSessionDaoImpl implements AamSessionDao {

    /**
     * Left joins keep sessions that lack a source, category, property or property-source link.
     * Each alias here matches one declared in relation below, so the mapper can place the joined
     * columns.
     */
    private static final String APPEND_SQL = "left join aam_dev_source ads on ass.sourceid=ads.id " +
            "left join aam_category ac on ads.categoryid=ac.id " +
            "left join aam_prop ap on ass.propid=ap.id " +
            "left join aam_prop_source aps on aps.sourceid=ads.id " +
            "left join aam_prop apsp on aps.propid=apsp.id";

    private final DSConf dsConf;
    private final NamedParameterJdbcTemplate jdbc;

    /**
     * Built once and shared by every call that uses it; each query only reads it and supplies its
     * own filter as appended SQL and parameters.
     */
    private final Relation<AamSession> relation = new Relation<>(AamSession.class)
            .withAlias("ass")
            .withJoins(
                    new ToOnePrim(AamDevSource.class).withAlias("ads").withJoins(
                            new ToOnePrim(AamCategory.class).withAlias("ac"),
                            new ToMany(AamPropSource.class).withAlias("aps").withJoins(
                                    new ToOnePrim(AamProp.class).withAlias("apsp"))
                    ),
                    new ToOnePrim(AamProp.class).withAlias("ap"));

    public AamSessionDaoImpl(DSConf dsConf, NamedParameterJdbcTemplate jdbc) {
        this.dsConf = dsConf;
        this.jdbc = jdbc;
    }

    @Override
    public List<AamSession> getAll() {
        return relation.selectMany(dsConf, APPEND_SQL, Map.of());
    }

    @Override
    public AamSession get(Integer id) {
        String appendSql = APPEND_SQL + " where ass.id=:sessionId";
        // Map.of rejects a null value, so a null id throws NullPointerException before any query
        // runs.
        return relation.selectOne(dsConf, appendSql, Map.of("sessionId", id));
    }

    @Override
    public List<AamSession> listByIds(Collection<Integer> ids) {
        String appendSql = APPEND_SQL + " where ass.id in (:sessionIds)";
        return relation.selectMany(dsConf, appendSql, Map.of("sessionIds", ids));
    }

    @Override
    public AamSession getByPropAndDevsrc(Integer propId, Integer devSourceId) {
        Relation<AamSession> smallRelation = new Relation<>(AamSession.class);
        Map<String, Object> fieldMap = new HashMap<>();
        fieldMap.put("propid", propId);
        // A null devSourceId leaves out the sourceid filter, so any session of the property
        // matches.
        if (devSourceId != null) {
            fieldMap.put("sourceid", devSourceId);
        }
        List<AamSession> aamSessions = smallRelation.loadManyByFields(dsConf, fieldMap);
        if (aamSessions.isEmpty()) {
            throw new AxisErrorException(ExceptionCodesUtils.prepareAxisErrorResponse(
                    SourceExceptionCodes.AXIS_AAM_SESSION_NOT_FOUND,
                    HttpStatus.NOT_FOUND.value(),
                    propId,
                    devSourceId));
        }
        // When several sessions match, only the first one returned is used.
        return aamSessions.get(0);
    }

    /**
     * getInt reads SQL NULL as 0, so wasNull turns that back into null, keeping a zone id of 0
     * distinct from no zone.
     */
    private static Integer mapZone(ResultSet rs, int rowNum) throws SQLException {
        Integer zoneId = rs.getInt("zoneid");
        if (rs.wasNull()) {
            zoneId = null;
        }
        return zoneId;
    }

    @Override
    public List<Integer> getSessionsZones(Integer propId, Integer sourceId) {
        // The function takes the source id first and the property id second; the named parameters
        // bind them by name, so the map's order does not matter.
        String sqlZone = "select nnf_AAM_GET_SOURCE_ZONE_Q1(:sourceId,:propId) as zoneid";
        // Map.of throws NullPointerException if either id is null.
        Map<String, Integer> paramsZone = Map.of("propId", propId, "sourceId", sourceId);

        return jdbc.query(sqlZone, paramsZone, AamSessionDaoImpl::mapZone);
    }
}
