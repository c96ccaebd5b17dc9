/*
 * Declares the scheduler operations: create, read, update and delete of a scheduler by id, listing
 * the events in a time window filtered by zone, source and source category, editing or deleting a
 * single event, and a check whether the events in such a window carry exceptions.
 */
package com.dortedex.aam.admin.service;

import com.dortedex.aam.admin.apiweb.v1.controller.event.EventJson;
import com.dortedex.aam.admin.apiweb.v1.controller.event.HasExceptionJson;
import com.dortedex.aam.admin.apiweb.v1.controller.scheduler.SchedulerJson;

import cz.nn.common.spring.web.page.UnpagedCollectionWrapper;
import cz.nn.netspeaker.common.gen.enums.NetspkEAamSourceCategory;

import java.time.LocalDateTime;

/**
 * Schedulers of zone sources and the calendar events they produce.
 */
public interface SchedulerService {

    SchedulerJson createScheduler(SchedulerJson schedulerJson);

    void updateScheduler(int schedulerId, SchedulerJson schedulerJson);

    SchedulerJson getScheduler(int schedulerId);

    UnpagedCollectionWrapper<EventJson> getEvents(Integer zoneId, Integer sourceId, LocalDateTime from,
            LocalDateTime to, boolean toExcluding, boolean fromExcluding, NetspkEAamSourceCategory category);

    void updateEvent(int eventId, EventJson eventJson);

    void deleteScheduler(Integer schedulerId);

    void deleteEvent(int eventId);

    /**
     * Takes the same window as getEvents plus a scheduler id, but only the flag for the upper
     * bound.
     */
    HasExceptionJson hasExceptions(Integer schedulerId, Integer zoneId, Integer sourceId, LocalDateTime from,
            LocalDateTime to, boolean toExcluding, NetspkEAamSourceCategory category);
}
