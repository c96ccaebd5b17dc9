/*
 * Reads and writes scheduler records that belong either to a property source or to a property set,
 * the owner being identified by the pair of the extid column and a type code. Every query goes
 * through the shared RELATION mapper with the injected DSConf. The date-filtered lookups join the
 * scheduler calendar table, and hasActiveEvent counts calendar rows directly.
 */
package com.dortedex.aam.admin.orm.dao;

import com.dortedex.aam.admin.db.model.sub.DbItfSchedulerCalendar;
import com.dortedex.aam.admin.db.model.sub.DbItfSchedulers;

import cz.nn.netspeaker.common.gen.enums.DbitfESchedulerType;
import cz.nn.nnmapper.DSConf;
import cz.nn.nnmapper.Relation;
import cz.nn.nnmapper.SimpleQuery;

import java.time.LocalDateTime;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class DbItfSchedulersDaoImpl implements DbItfSchedulersDao {

    @Autowired
    private DSConf dsConf;

    /**
     * Shared mapper for the scheduler table. The alias dis is what the hand-written where and join
     * fragments below refer to, so renaming it means editing those strings too.
     */
    private static final Relation<DbItfSchedulers> RELATION = new Relation<>(DbItfSchedulers.class).withNonInsertableNulls().withAlias("dis");

    @Override
    public List<DbItfSchedulers> loadByPropSourceId(int aamPropSourceId) {
        // The type code is matched alongside extid because the same numeric id can belong to a
        // property source and to a property set. For example, extid 7 with the source code matches
        // only the schedulers of source 7.
        return RELATION.loadManyByFields(dsConf, Map.of(
                "extid", aamPropSourceId,
                "type", DbitfESchedulerType.AAM_PROP_SOURCE.getCode()));
    }

    @Override
    public List<DbItfSchedulers> loadByPropSetId(int aamPropSetId) {
        return RELATION.loadManyByFields(dsConf, Map.of(
                "extid", aamPropSetId,
                "type", DbitfESchedulerType.AAM_PROP_SET.getCode()));
    }

    @Override
    public List<DbItfSchedulers> loadByPropSetIds(List<Integer> aamPropSetIds) {
        // The whole list is bound to the in clause as one named parameter, so schedulers of many
        // property sets load in a single query.
        return RELATION.selectMany(dsConf,
                "where type = :type and extid in (:aamPropSetIds)",
                Map.of("type", DbitfESchedulerType.AAM_PROP_SET.getCode(),
                        "aamPropSetIds", aamPropSetIds));
    }

    @Override
    public List<DbItfSchedulers> loadByPropSourceIds(List<Integer> aamPropSourceIds) {
        return RELATION.selectMany(dsConf,
                "where type = :type and extid in (:aamPropSourceIds)",
                Map.of("type", DbitfESchedulerType.AAM_PROP_SOURCE.getCode(),
                        "aamPropSourceIds", aamPropSourceIds));
    }

    @Override
    public List<DbItfSchedulers> loadByPropSourceIdsAndEventDate(List<Integer> aamPropSourceIds, LocalDateTime date) {
        // Keeps schedulers of the given sources that have a calendar entry starting at or after
        // date. The comparison is inclusive, so an entry starting exactly at date counts.
        return RELATION.selectMany(dsConf, "join db_itf_scheduler_calendar disc on disc.schedulerid = dis.id " +
                        "where dis.type = :type  and dis.extid"
                        + " in (:aamPropSourceIds) and disc.starttime >= :date",
                Map.of("type", DbitfESchedulerType.AAM_PROP_SOURCE.getCode(), "aamPropSourceIds", aamPropSourceIds, "date", date));
    }

    @Override
    public List<DbItfSchedulers> loadByPropSetIdsAndEventDate(List<Integer> aamPropSetIds, LocalDateTime date) {
        return RELATION.selectMany(dsConf, "join db_itf_scheduler_calendar disc on disc.schedulerid = dis.id " +
                        "where dis.type = :type  and dis.extid" +
                        " in (:aamPropSetIds) and disc.starttime >= :date",
                Map.of("type", DbitfESchedulerType.AAM_PROP_SET.getCode(), "aamPropSetIds", aamPropSetIds, "date", date));
    }

    @Override
    public void save(DbItfSchedulers dbItfSchedulers) {
        RELATION.save(dsConf, dbItfSchedulers);
    }

    @Override
    public DbItfSchedulers load(int schedulerId) {
        return RELATION.loadOneById(dsConf, schedulerId);
    }

    @Override
    public void delete(Integer schedulerId) {
        new Relation<>(DbItfSchedulers.class).deleteOneById(dsConf, schedulerId);
    }

    @Override
    public boolean hasActiveEvent(Integer schedulerid) {
        // A separate mapper for the calendar table, aliased disc to match the where fragment.
        Relation<DbItfSchedulerCalendar> calRelation = new Relation<>(DbItfSchedulerCalendar.class).withAlias("disc");
        long count = calRelation.selectCount(dsConf,
                new SimpleQuery(
                        "where disc.schedulerid=:schedulerid and disc.deleted=false",
                        Map.of("schedulerid", schedulerid)
                ));
        // One calendar row that is not flagged deleted is enough to report an active event.
        return count > 0;
    }

    @Override
    public void deleteByPropSourceId(Integer aamPropSourceId) {
        // Removes the schedulers of the given property source. Schedulers of a property set with
        // the same extid stay, because the type code is part of the match.
        RELATION.deleteManyByFields(dsConf, Map.of(
                "extid", aamPropSourceId,
                "type", DbitfESchedulerType.AAM_PROP_SOURCE.getCode()));
    }
}
