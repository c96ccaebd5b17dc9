/*
 * Reads and writes calendar entries through nnmapper relations that call the calendar table disc.
 * Each event query is built from fixed text pieces: DEEP_JOINS, a where clause on disc.deleted,
 * the clause from window, optional scheduler or id conditions, the clause from sourceFilter, and
 * ORDER at the end. Every helper puts the values it binds into the one parameter map the caller
 * passes on to the relation. Plain lookups by time, scheduler or id use RELATION, which has no
 * joins. create and update build a fresh relation for each save.
 */
package com.dortedex.aam.admin.orm.dao;

import com.dortedex.aam.admin.db.model.sub.AamCategory;
import com.dortedex.aam.admin.db.model.sub.AamColour;
import com.dortedex.aam.admin.db.model.sub.AamColourMap;
import com.dortedex.aam.admin.db.model.sub.AamDevSource;
import com.dortedex.aam.admin.db.model.sub.AamProp;
import com.dortedex.aam.admin.db.model.sub.AamPropSet;
import com.dortedex.aam.admin.db.model.sub.AamPropSetSource;
import com.dortedex.aam.admin.db.model.sub.AamPropSource;
import com.dortedex.aam.admin.db.model.sub.AamSchedEvent;
import com.dortedex.aam.admin.db.model.sub.DbItfSchedulerCalendar;
import com.dortedex.aam.admin.db.model.sub.DbItfSchedulers;

import cz.nn.netspeaker.common.gen.enums.DbitfESchedulerType;
import cz.nn.netspeaker.common.gen.enums.NetspkEAamColouringType;
import cz.nn.netspeaker.common.gen.enums.NetspkEAamPropType;
import cz.nn.netspeaker.common.gen.enums.NetspkEAamSourceCategory;
import cz.nn.nnmapper.DSConf;
import cz.nn.nnmapper.Relation;
import cz.nn.nnmapper.SimpleQuery;
import cz.nn.nnmapper.ToMany;
import cz.nn.nnmapper.ToOne;
import cz.nn.nnmapper.ToOnePrim;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Component;

/**
 * Calendar entries are the occurrences of schedulers. Event lists load each entry with its
 * scheduler, the scheduler's prop source or prop set (with their device sources, categories and
 * props), the scheduler event and the colour maps of the scheduler and of the entry. Deleted
 * entries are never listed as events.
 */
@Component
public class DbItfSchedulerCalendarDaoImpl implements DbItfSchedulerCalendarDao {

    /**
     * Every alias here must match the joins in DEEP_JOINS.
     */
    private static final Relation<DbItfSchedulerCalendar> DEEP_RELATION = new Relation<>(DbItfSchedulerCalendar.class)
            .withAlias("disc")
            .withJoins(
                    new ToOnePrim<>(DbItfSchedulers.class).withAlias("dis").withJoins(
                            new ToOnePrim<>(AamPropSource.class).withAlias("aps").withJoins(
                                    new ToOnePrim<>(AamDevSource.class).withAlias("ads").withJoins(
                                            new ToOnePrim<>(AamCategory.class).withAlias("ac")),
                                    new ToOnePrim<>(AamProp.class).withAlias("apr")),
                            new ToOnePrim<>(AamPropSet.class).withAlias("apset").withJoins(
                                    new ToMany<>(AamPropSetSource.class).withAlias("apss").withJoins(
                                            new ToOnePrim<>(AamPropSource.class).withAlias("apsc").withJoins(
                                                    new ToOnePrim<>(AamDevSource.class).withAlias("adsc").withJoins(
                                                            new ToOnePrim<>(AamCategory.class).withAlias("acc")),
                                                    new ToOnePrim<>(AamProp.class).withAlias("aprc")))),
                            new ToOne<>(AamColourMap.class).withAlias("dcm").withJoins(
                                    new ToOnePrim<>(AamColour.class).withAlias("dcmc")),
                            new ToOnePrim<>(AamSchedEvent.class).withAlias("ase")),
                    new ToOne<>(AamColourMap.class).withAlias("ccm").withJoins(
                            new ToOnePrim<>(AamColour.class).withAlias("ccmc")));

    /**
     * extid points at a prop source or a prop set depending on the scheduler type, and a colour
     * map's objectid at a scheduler or a calendar entry depending on the colouring type, so each
     * of those joins also matches the type.
     */
    private static final String DEEP_JOINS = "join db_itf_schedulers dis on dis.id = disc.schedulerid "
            + "left join aam_prop_source aps on (aps.id = dis.extid and dis.type = :propSourceType) "
            + "left join aam_dev_source ads on ads.id = aps.sourceid "
            + "left join aam_category ac on ac.id = ads.categoryid "
            + "left join aam_prop apr on apr.id = aps.propid "
            + "left join aam_prop_set apset on (apset.id = dis.extid and dis.type = :propSetType) "
            + "left join aam_prop_set_source apss on apss.propsetid = apset.id "
            + "left join aam_prop_source apsc on apsc.id = apss.propsourceid "
            + "left join aam_dev_source adsc on adsc.id = apsc.sourceid "
            + "left join aam_category acc on acc.id = adsc.categoryid "
            + "left join aam_prop aprc on aprc.id = apsc.propid "
            + "left join aam_colour_map dcm on (dcm.objectid = dis.id and dcm.type = :schedulerColouring) "
            + "left join aam_colour dcmc on dcmc.id = dcm.colourid "
            + "left join aam_sched_event ase on ase.id = dis.id "
            + "left join aam_colour_map ccm on (ccm.objectid = disc.id and ccm.type = :calendarColouring) "
            + "left join aam_colour ccmc on ccmc.id = ccm.colourid ";

    /**
     * Entries in time order; the sources of a prop set in sequence order.
     */
    private static final String ORDER = " order by disc.starttime, disc.id, apss.sequence";

    /**
     * Keeps entries whose scheduler plays through a prop source matching the conditions appended
     * to it; for a prop set any of its sources may match.
     */
    private static final String SOURCE_FILTER = " and exists (select 1 from aam_prop_source fps "
            + "join aam_dev_source fds on fds.id = fps.sourceid "
            + "join aam_prop fp on fp.id = fps.propid "
            + "left join aam_category fc on fc.id = fds.categoryid "
            + "where ((dis.type = :propSourceType and fps.id = dis.extid) "
            + "or (dis.type = :propSetType and fps.id in (select fss.propsourceid from aam_prop_set_source fss where fss.propsetid = dis.extid)))";

    /**
     * The calendar table alone, under the alias disc that hasExceptions and SOURCE_FILTER name. It
     * declares no joins, so only the entries themselves are read or counted through it.
     */
    private static final Relation<DbItfSchedulerCalendar> RELATION = new Relation<>(DbItfSchedulerCalendar.class).withAlias("disc");

    /**
     * Data source passed to every mapper call, set once by the constructor.
     */
    private final DSConf dsConf;

    public DbItfSchedulerCalendarDaoImpl(DSConf dsConf) {
        this.dsConf = dsConf;
    }

    /**
     * Binds the four codes that DEEP_JOINS names, so every query built on DEEP_JOINS must start
     * from this map or those parameters stay unbound. The two scheduler type codes are also the
     * ones SOURCE_FILTER needs. A new map is returned on each call, so callers can add their own
     * keys.
     */
    private static Map<String, Object> deepParams() {
        Map<String, Object> params = new HashMap<>();
        params.put("propSourceType", DbitfESchedulerType.AAM_PROP_SOURCE.getCode());
        params.put("propSetType", DbitfESchedulerType.AAM_PROP_SET.getCode());
        params.put("schedulerColouring", NetspkEAamColouringType.SCHEDULER.getCode());
        params.put("calendarColouring", NetspkEAamColouringType.CALENDAR.getCode());
        return params;
    }

    /**
     * An entry lies in the window when it ends at or after from and starts at or before to; the
     * flags make either bound exclusive. A null bound is not checked.
     */
    private static String window(LocalDateTime from, LocalDateTime to, boolean fromExcluding, boolean toExcluding,
                                 Map<String, Object> params) {
        // Each condition begins with "and", so the result can follow any where clause directly.
        // With both bounds null it is empty and binds nothing.
        String sql = "";
        if (from != null) {
            // The end is the start plus length minutes, and a null length counts as zero. Example:
            // an entry starting at 10:00 with length 30 ends at 10:30. With from at 10:30 it
            // passes >= but fails > when fromExcluding is set. With a null length it ends at 10:00
            // and is dropped either way.
            sql += " and disc.starttime + make_interval(mins => coalesce(disc.length, 0)) " + (fromExcluding ? ">" : ">=") + " :from";
            params.put("from", from);
        }
        if (to != null) {
            // Only the start is compared with to. An entry starting at 11:00 with to at 11:00 is
            // kept unless toExcluding is set, however far it runs past to.
            sql += " and disc.starttime " + (toExcluding ? "<" : "<=") + " :to";
            params.put("to", to);
        }
        return sql;
    }

    /**
     * Each of zone, source and category that is given adds a condition inside the exists subquery.
     * The subquery reads dis.type and dis.extid, so the outer SQL must join db_itf_schedulers as
     * dis, and params must already hold propSourceType and propSetType.
     */
    private static String sourceFilter(Integer zoneId, Integer sourceId, NetspkEAamSourceCategory category,
                                       Map<String, Object> params) {
        // Returning empty here keeps the exists text, which is still open, out of the SQL.
        if (zoneId == null && sourceId == null && category == null) {
            return "";
        }
        String sql = SOURCE_FILTER;
        if (zoneId != null) {
            // A zone matches through the prop: its object type must be the zone code and its
            // object id the zone id.
            sql += " and fp.objecttype = :zoneObjectType and fp.objectid = :zoneId";
            params.put("zoneObjectType", NetspkEAamPropType.ZONE.getCode());
            params.put("zoneId", zoneId);
        }
        if (sourceId != null) {
            sql += " and fps.sourceid = :sourceId";
            params.put("sourceId", sourceId);
        }
        if (category != null) {
            // fc is left-joined, so a source without a category has a null type and never matches
            // a given category.
            sql += " and fc.type = :category";
            params.put("category", category.getCode());
        }
        // Closes the exists opened in SOURCE_FILTER. The conditions above therefore all apply to
        // the same prop source row. Example: with source 7 and a category given, one source of a
        // prop set must have both sourceid 7 and that category.
        return sql + ")";
    }

    /**
     * The callers pass zone id, source id, from, to, toExcluding, fromExcluding, category and
     * scheduler id in this order, whatever the interface names them.
     */
    @Override
    public List<DbItfSchedulerCalendar> selectEvents(Integer zoneId, Integer sourceId, LocalDateTime from, LocalDateTime to,
                                                     boolean toExcluding, boolean fromExcluding, NetspkEAamSourceCategory category,
                                                     Integer schedulerId) {
        Map<String, Object> params = deepParams();
        // Deleted entries are excluded first, then the window clause follows.
        String sql = DEEP_JOINS + "where disc.deleted = false" + window(from, to, fromExcluding, toExcluding, params);
        // A null scheduler id leaves entries of all schedulers in.
        if (schedulerId != null) {
            sql += " and disc.schedulerid = :schedulerId";
            params.put("schedulerId", schedulerId);
        }
        // Empty when zone, source and category are all null, so the query then covers every
        // source.
        sql += sourceFilter(zoneId, sourceId, category, params);
        // The prop set join gives one row per source of the set. ORDER sorts those rows by
        // apss.sequence within each entry, and disc.id breaks ties between entries that start at
        // the same time.
        return DEEP_RELATION.selectMany(dsConf, sql + ORDER, params);
    }

    /**
     * A null id list or a null bound is not checked.
     */
    @Override
    public List<DbItfSchedulerCalendar> selectEvents(List<Integer> ids, LocalDateTime from, LocalDateTime to) {
        if (ids != null && ids.isEmpty()) {
            return new ArrayList<>(); // an empty IN () list would not be valid SQL
        }
        Map<String, Object> params = deepParams();
        // Both bounds are inclusive here.
        String sql = DEEP_JOINS + "where disc.deleted = false" + window(from, to, false, false, params);
        if (ids != null) {
            sql += " and disc.id in (:ids)";
            params.put("ids", ids);
        }
        return DEEP_RELATION.selectMany(dsConf, sql + ORDER, params);
    }

    @Override
    public List<DbItfSchedulerCalendar> selectEventsByScheduler(Integer schedulerId, LocalDateTime from, LocalDateTime to) {
        Map<String, Object> params = deepParams();
        // Unlike selectEvents, the scheduler condition is always present. Both bounds are
        // inclusive.
        String sql = DEEP_JOINS + "where disc.deleted = false and disc.schedulerid = :schedulerId"
                + window(from, to, false, false, params);
        params.put("schedulerId", schedulerId);
        return DEEP_RELATION.selectMany(dsConf, sql + ORDER, params);
    }

    /**
     * The caller passes scheduler id, zone id, source id, from, to, toExcluding and category. An
     * exception is an edited entry that is not deleted.
     */
    @Override
    public Boolean hasExceptions(Integer schedulerId, Integer zoneId, Integer sourceId, LocalDateTime from, LocalDateTime to,
                                 boolean toExcluding, NetspkEAamSourceCategory category) {
        // Only the two scheduler type codes are bound. This query joins db_itf_schedulers alone
        // and needs them just for SOURCE_FILTER.
        Map<String, Object> params = new HashMap<>();
        params.put("propSourceType", DbitfESchedulerType.AAM_PROP_SOURCE.getCode());
        params.put("propSetType", DbitfESchedulerType.AAM_PROP_SET.getCode());
        // dis is joined only because sourceFilter's subquery reads dis.type and dis.extid. from is
        // always inclusive here; only the upper bound follows toExcluding.
        String sql = "join db_itf_schedulers dis on dis.id = disc.schedulerid "
                + "where disc.exception = true and disc.deleted = false" + window(from, to, false, toExcluding, params);
        if (schedulerId != null) {
            sql += " and disc.schedulerid = :schedulerId";
            params.put("schedulerId", schedulerId);
        }
        sql += sourceFilter(zoneId, sourceId, category, params);
        // Counts the matching entries and gives true when there is at least one.
        return RELATION.selectCount(dsConf, new SimpleQuery(sql, params)) > 0;
    }

    @Override
    public void update(DbItfSchedulerCalendar dbItfSchedulerCalendar) {
        // No joins are declared, so only the calendar row is written, not the scheduler or colour
        // data loaded with it.
        new Relation<>(DbItfSchedulerCalendar.class).save(dsConf, dbItfSchedulerCalendar);
    }

    /**
     * Throws NoRecordException for an unknown id; a deleted entry is still found.
     */
    @Override
    public DbItfSchedulerCalendar getById(int id) {
        // The deep joins bring the scheduler, sources and colours along, and ORDER keeps a prop
        // set's sources in sequence order.
        Map<String, Object> params = deepParams();
        params.put("id", id);
        return DEEP_RELATION.selectOne(dsConf, DEEP_JOINS + "where disc.id = :id" + ORDER, params);
    }

    @Override
    public List<DbItfSchedulerCalendar> getByTimeId(int id) {
        // There is no deleted filter, so deleted entries are included. Entries with the same start
        // time are ordered by id.
        return RELATION.selectMany(dsConf, "where disc.timeid = :timeId order by disc.starttime, disc.id", Map.of("timeId", id));
    }

    @Override
    public List<DbItfSchedulerCalendar> getBySchedulerId(Integer schedulerId) {
        // Includes deleted entries and loads no joined data.
        return RELATION.selectMany(dsConf, "where disc.schedulerid = :schedulerId order by disc.starttime, disc.id",
                Map.of("schedulerId", schedulerId));
    }

    @Override
    public List<DbItfSchedulerCalendar> getBySchedulerIds(List<Integer> schedulerIds) {
        if (schedulerIds.isEmpty()) {
            return new ArrayList<>(); // an empty IN () list would not be valid SQL
        }
        // Entries of all the listed schedulers come back in one list sorted by start time, not
        // grouped by scheduler.
        return RELATION.selectMany(dsConf, "where disc.schedulerid in (:schedulerIds) order by disc.starttime, disc.id",
                Map.of("schedulerIds", schedulerIds));
    }

    /**
     * Deleted, unedited entries of the same scheduler starting at the same time, loaded with their
     * colour maps; the caller compares length, name and colour itself, so the colour id is not
     * used here.
     */
    @Override
    public List<DbItfSchedulerCalendar> getSimilarCalendars(DbItfSchedulerCalendar dbItfSchedulerCalendar, Integer colourId) {
        Map<String, Object> params = deepParams();
        params.put("schedulerId", dbItfSchedulerCalendar.getSchedulerid());
        params.put("starttime", dbItfSchedulerCalendar.getStarttime());
        return DEEP_RELATION.selectMany(dsConf, DEEP_JOINS + "where disc.schedulerid = :schedulerId "
                + "and disc.starttime = :starttime and disc.deleted = true and disc.exception = false" + ORDER, params);
    }

    @Override
    public void delete(int id) {
        // Removes the row itself, unlike the deleted flag the queries filter on. getById then
        // throws for this id.
        RELATION.deleteOneById(dsConf, id);
    }

    @Override
    public void create(DbItfSchedulerCalendar dbItfSchedulerCalendar) {
        // Null fields are left out of the insert, so those columns take their database defaults.
        // Only the calendar row is written.
        new Relation<>(DbItfSchedulerCalendar.class).withNonInsertableNulls().save(dsConf, dbItfSchedulerCalendar);
    }

    /**
     * Returns null when the scheduler has no entry at or after now.
     */
    @Override
    public DbItfSchedulerCalendar selectNearestUpcomingEvent(Integer schedulerId, LocalDateTime now) {
        Map<String, Object> params = deepParams();
        params.put("schedulerId", schedulerId);
        params.put("now", now);
        // The subquery picks one id: the earliest start, with the lowest id on ties. The limit
        // sits there because the outer deep joins give several rows for an entry with a prop set,
        // and a limit on them would cut its sources. Only the start is compared with now, so an
        // entry already running is not returned.
        return DEEP_RELATION.selectOneOpt(dsConf, DEEP_JOINS + "where disc.id = (select c.id from db_itf_scheduler_calendar c "
                + "where c.schedulerid = :schedulerId and c.deleted = false and c.starttime >= :now "
                + "order by c.starttime, c.id limit 1)" + ORDER, params).orElse(null);
    }
}
