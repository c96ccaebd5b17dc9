/*
 * Declares scheduler calendar access: event queries over a LocalDateTime window filtered by
 * scheduler, property, source, category, active state and exception flag. It also covers lookups
 * by id, time id or scheduler ids, a search for similar calendars, create, update and delete, and
 * the nearest upcoming event relative to a given time.
 */
package com.dortedex.aam.admin.orm.dao;

import com.dortedex.aam.admin.db.model.sub.DbItfSchedulerCalendar;

import cz.nn.netspeaker.common.gen.enums.NetspkEAamSourceCategory;

import java.time.LocalDateTime;
import java.util.List;

public interface DbItfSchedulerCalendarDao {

    List<DbItfSchedulerCalendar> selectEvents(Integer schedulerId, Integer propId, LocalDateTime from, LocalDateTime to,
                                              boolean onlyActive, boolean isException, NetspkEAamSourceCategory category, Integer sourceId);

    List<DbItfSchedulerCalendar> selectEvents(List<Integer> ids, LocalDateTime from, LocalDateTime to);

    List<DbItfSchedulerCalendar> selectEventsByScheduler(Integer schedulerId, LocalDateTime from, LocalDateTime to);

    /**
     * Takes the same filters as the wide selectEvents overload except isException, and returns a
     * boxed Boolean.
     */
    Boolean hasExceptions(Integer schedulerId, Integer propId, Integer sourceId, LocalDateTime from, LocalDateTime to, boolean onlyActive, NetspkEAamSourceCategory category);

    void update(DbItfSchedulerCalendar dbItfSchedulerCalendar);

    DbItfSchedulerCalendar getById(int id);

    List<DbItfSchedulerCalendar> getByTimeId(int id);

    List<DbItfSchedulerCalendar> getBySchedulerId(Integer schedulerId);

    List<DbItfSchedulerCalendar> getBySchedulerIds(List<Integer> schedulerId);

    List<DbItfSchedulerCalendar> getSimilarCalendars(DbItfSchedulerCalendar dbItfSchedulerCalendar, Integer schedulerId);

    void delete(int id);

    void create(DbItfSchedulerCalendar dbItfSchedulerCalendar);

    DbItfSchedulerCalendar selectNearestUpcomingEvent(Integer schedulerId, LocalDateTime now);
}
