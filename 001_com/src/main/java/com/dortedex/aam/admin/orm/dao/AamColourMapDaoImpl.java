/*
 * Reads and writes colour assignments for schedulers and calendars, each loaded together with its
 * aam_colour row. The shared RELATION maps alias acm to the map and ac to the colour. JOIN
 * supplies the join those aliases need, so every query string starts with JOIN and filters on both
 * the colouring type code and objectid. Saves and deletes use fresh relations without the join.
 */
package com.dortedex.aam.admin.orm.dao;

import com.dortedex.aam.admin.db.model.sub.AamColour;
import com.dortedex.aam.admin.db.model.sub.AamColourMap;

import cz.nn.netspeaker.common.gen.enums.NetspkEAamColouringType;
import cz.nn.nnmapper.DSConf;
import cz.nn.nnmapper.Relation;
import cz.nn.nnmapper.ToOnePrim;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.springframework.stereotype.Component;

/**
 * objectid holds a scheduler id or a calendar id, so every lookup also matches the colouring type.
 */
@Component
public class AamColourMapDaoImpl implements AamColourMapDao {

    /**
     * The aliases "acm" and "ac" are used by the SQL below.
     */
    private static final Relation<AamColourMap> RELATION = new Relation<>(AamColourMap.class)
            .withAlias("acm")
            .withJoins(new ToOnePrim<>(AamColour.class).withAlias("ac"));

    /**
     * A left join, so a map whose colourid matches no colour row is still returned, just without a
     * colour.
     */
    private static final String JOIN = "left join aam_colour ac on ac.id = acm.colourid ";

    private final DSConf dsConf;

    public AamColourMapDaoImpl(DSConf dsConf) {
        this.dsConf = dsConf;
    }

    @Override
    public Optional<AamColourMap> getSchedulerColorMap(Integer schedulerId) {
        // A scheduler with no map gives an empty Optional rather than an error.
        return RELATION.selectOneOpt(dsConf, JOIN + "where acm.type = :type and acm.objectid = :objectId",
                Map.of("type", NetspkEAamColouringType.SCHEDULER.getCode(), "objectId", schedulerId));
    }

    @Override
    public List<AamColourMap> getSchedulerColorMaps(Collection<Integer> schedulerIds) {
        if (schedulerIds.isEmpty()) {
            return new ArrayList<>(); // an empty IN () list would not be valid SQL
        }
        // The type code binds once, while the objectIds collection fills the IN list, so all maps
        // come back in one query.
        return RELATION.selectMany(dsConf, JOIN + "where acm.type = :type and acm.objectid in (:objectIds)",
                Map.of("type", NetspkEAamColouringType.SCHEDULER.getCode(), "objectIds", schedulerIds));
    }

    @Override
    public AamColourMap getCalendarColorMap(Integer calendarId) {
        // Unlike the scheduler lookup, this one is not wrapped in an Optional, so selectOne
        // decides how a calendar without a map is reported.
        return RELATION.selectOne(dsConf, JOIN + "where acm.type = :type and acm.objectid = :objectId",
                Map.of("type", NetspkEAamColouringType.CALENDAR.getCode(), "objectId", calendarId));
    }

    @Override
    public void save(AamColourMap aamColourMap) {
        new Relation<>(AamColourMap.class).withNonInsertableNulls().save(dsConf, aamColourMap);
    }

    @Override
    public void delete(Integer id) {
        // Takes the map row's own id, not a scheduler or calendar id.
        new Relation<>(AamColourMap.class).deleteOneById(dsConf, id);
    }
}
