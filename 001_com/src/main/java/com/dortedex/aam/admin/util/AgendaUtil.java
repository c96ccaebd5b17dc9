/*
 * Builds agenda item JSON from two inputs: scheduler calendar events, and live sessions. Events
 * are grouped by scheduler and split into started and planned ones by comparing with the current
 * time. Each event gets a status through getSchedulerStatus, then getRunningStatus, then getStatus
 * and isDone, using matching sessions, playlist durations and enable flags. Playing sessions
 * become items with their destination zones and one source entry. Nothing is shared between calls
 * except the constant status lists, and each LocalDateTime.now() call reads the clock separately.
 */
package com.dortedex.aam.admin.util;

import com.dortedex.aam.admin.api.json.AgendaItemJson;
import com.dortedex.aam.admin.api.json.EventSourceJson;
import com.dortedex.aam.admin.api.json.SourcePriorityGroup;
import com.dortedex.aam.admin.api.json.ZoneBriefJson;
import com.dortedex.aam.admin.apiweb.v1.controller.event.EventJson;
import com.dortedex.aam.admin.db.model.base.AamPropSetSourceBase;
import com.dortedex.aam.admin.db.model.base.DbItfSchedulerCalendarBase;
import com.dortedex.aam.admin.db.model.sub.AamPlaylistItem;
import com.dortedex.aam.admin.db.model.sub.AamPropSet;
import com.dortedex.aam.admin.db.model.sub.AamPropSetSource;
import com.dortedex.aam.admin.db.model.sub.AamPropSource;
import com.dortedex.aam.admin.db.model.sub.AamSession;
import com.dortedex.aam.admin.db.model.sub.AamZone;
import com.dortedex.aam.admin.db.model.sub.DbItfSchedulerCalendar;
import com.dortedex.aam.admin.db.model.sub.SipStackUsers;
import com.dortedex.aam.admin.enums.AamGeneralResultStatus;
import com.dortedex.aam.admin.enums.AamResultStatus;
import com.dortedex.aam.admin.enums.AgendaItemStatus;
import com.dortedex.aam.admin.orm.dao.AamPlaylistItemDao;
import com.dortedex.aam.admin.orm.dao.AamZoneBindDao;
import com.dortedex.aam.admin.orm.dao.AamZoneDao;
import com.dortedex.aam.admin.orm.dao.telephony.SipStackUsersDao;

import cz.nn.netspeaker.common.gen.enums.NetspkEAamDefaultBool;
import cz.nn.netspeaker.common.gen.enums.NetspkEAamPropType;
import cz.nn.netspeaker.common.gen.enums.NetspkEAamSessionOwnerType;
import cz.nn.netspeaker.common.gen.enums.NetspkEAamSourceCategory;
import cz.nn.netspeaker.common.gen.enums.NetspkEAamSourceStatus;

import java.time.LocalDateTime;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

/**
 * Holder of static helpers only; every method takes its DAOs and data as arguments, so no instance
 * state exists.
 */
public class AgendaUtil {
        /**
         * Throwing here makes even reflective instantiation fail, so the class can only be used
         * through its static members.
         */
        private AgendaUtil(){
            throw new IllegalStateException("Utility class");
        }

        public static final List<NetspkEAamSessionOwnerType> SCHED_OWNER_TYPES = List.of(NetspkEAamSessionOwnerType.SCHEDULER, NetspkEAamSessionOwnerType.QUEUE);
        /**
         * Session statuses that count as playing: getAgendaItemJson keeps only these sessions, and
         * getStatus maps them to PLAYING.
         */
        public static final List<NetspkEAamSourceStatus> PLAYING_STATUS_LIST = List.of(NetspkEAamSourceStatus.OPEN, NetspkEAamSourceStatus.STREAMING);
        /**
         * Session statuses for which getStatus consults the stored result to decide between ERROR
         * and PROCESSING.
         */
        public static final List<NetspkEAamSourceStatus> POSSIBLE_ERROR_STATUS_LIST = List.of(NetspkEAamSourceStatus.DISABLED, NetspkEAamSourceStatus.READY);

    /**
         * Get upcoming agenda items and next scheduled announcements for given user calendars.
         *
         * @param dbItfSchedulerCalendars user calendars. They are expected to be already filtered to the specific zone
         * @param aamSessions active sessions used to resolve the status of the items
         * @param aamZoneDao aam zone dao
         * @param aamZoneBindDao aam zone bind dao
         * @param aamPlaylistItemDao aam playlist item dao
         *
         * @return complete list of scheduler related agenda items. Empty list, if nothing found.
         */
        public static List<AgendaItemJson> getAgendaItemJsonForScheduler(List<DbItfSchedulerCalendar> dbItfSchedulerCalendars, List<AamSession> aamSessions, AamZoneDao aamZoneDao, AamZoneBindDao aamZoneBindDao, AamPlaylistItemDao aamPlaylistItemDao){
                final List<AgendaItemJson> result = new ArrayList<>();

                // Grouping by scheduler id lets each scheduler contribute at most one started
                // event plus its planned ones.
                final Map<Integer, List<DbItfSchedulerCalendar>> schedulerEvents = getSchedulerEventMap(dbItfSchedulerCalendars);

                schedulerEvents.forEach((schedulerId, events) -> {
                        // The two filters use strict before and after comparisons with separate
                        // now() reads, so an event starting exactly at the read instant lands in
                        // neither list.
                        final List<DbItfSchedulerCalendar> startedEvents = events.stream().filter(item -> item.getStarttime().isBefore(LocalDateTime.now())).toList();
                        final List<DbItfSchedulerCalendar> plannedEvents = events.stream().filter(item -> item.getStarttime().isAfter(LocalDateTime.now())).toList();

                        // Only the latest started event of a scheduler is considered; earlier
                        // started events of the same scheduler produce no item.
                        final Optional<DbItfSchedulerCalendar> startedEvent = startedEvents.stream().max(Comparator.comparing(DbItfSchedulerCalendarBase::getStarttime));
                        if (startedEvent.isPresent()) {
                                final DbItfSchedulerCalendar event = startedEvent.get();
                                final AgendaItemStatus status = getSchedulerStatus(event, aamSessions, aamPlaylistItemDao);

                                // A started event already resolved as DONE is left out of the
                                // agenda.
                                if (!status.equals(AgendaItemStatus.DONE)) {
                                        result.add(getAgendaItem(startedEvent.get(), status, 0, aamZoneDao, aamZoneBindDao));
                                }
                        }

                        // The category is taken from the first planned event in input order, not
                        // from the earliest one. For announcements only the earliest planned event
                        // is emitted, and it carries the count of the rest: 4 planned
                        // announcements give one item with nextCounter 3.
                        if( !plannedEvents.isEmpty() && isEventOfCategory(plannedEvents.get(0), NetspkEAamSourceCategory.ANNOUNCEMENT)){
                                // plannedEvents is non-empty in this branch, so min always yields
                                // a value.
                                final DbItfSchedulerCalendar nextPlannedEvent = plannedEvents.stream().min(Comparator.comparing(DbItfSchedulerCalendarBase::getStarttime)).get();
                                result.add(getAgendaItem(nextPlannedEvent, getSchedulerStatus(nextPlannedEvent, aamSessions, aamPlaylistItemDao), plannedEvents.size() - 1, aamZoneDao, aamZoneBindDao));
                        } else {
                                // For anything other than announcements, every planned event gets
                                // its own item with nextCounter 0; its status is PLANNED unless
                                // its start time passed after the filtering.
                                plannedEvents.forEach(event -> result.add(getAgendaItem(event, getSchedulerStatus(event, aamSessions, aamPlaylistItemDao), 0, aamZoneDao, aamZoneBindDao)));
                        }
                });

                return result;
        }

        /**
         * Turns live sessions into agenda items. Only playing sessions that resolve to at least
         * one zone destination are returned.
         */
        public static List<AgendaItemJson> getAgendaItemJson(List<AamSession> aamSessions, AamZoneDao aamZoneDao, AamZoneBindDao aamZoneBindDao, SipStackUsersDao sipStackUsersDao) {
                final List<AgendaItemJson> results = new ArrayList<>();
                aamSessions.forEach(aamSession -> {
                        // Because of this check, getStatus below always yields PLAYING for the
                        // sessions that reach it.
                        if (PLAYING_STATUS_LIST.contains(aamSession.getStatusEnum())) {

                                final AgendaItemJson agendaItemJson = new AgendaItemJson();
                                agendaItemJson.setCategory(aamSession.getAamDevSource().getAamCategory().getTypeEnum());
                                agendaItemJson.setStatus(getStatus(aamSession));
                                agendaItemJson.setOwnerType(aamSession.getOwnerTypeEnum());

                                final List<ZoneBriefJson> destinations = new ArrayList<>();
                                // A session whose prop is a zone has exactly that zone as
                                // destination. Otherwise the zones come from the zone-typed prop
                                // sources of the session's device source, and a null or empty list
                                // gives no destinations.
                                if(aamSession.getAamProp().getObjectTypeEnum().equals(NetspkEAamPropType.ZONE)){
                                        final AamZone aamZone = aamZoneDao.getAamZone(aamSession.getAamProp().getObjectid());
                                        destinations.add(ZoneUtil.constructZoneBrief(aamZone.getId(), aamZoneDao, aamZoneBindDao));
                                } else if(!(aamSession.getAamDevSource().getAamPropSources() == null || aamSession.getAamDevSource().getAamPropSources().isEmpty())) {
                                        aamSession.getAamDevSource().getAamPropSources().stream()
                                                .filter(aamPropSource -> aamPropSource.getAamProp().getObjectTypeEnum().equals(NetspkEAamPropType.ZONE))
                                                .forEach(aamPropSource -> destinations.add(ZoneUtil.constructZoneBrief(aamPropSource.getAamProp().getObjectid(), aamZoneDao, aamZoneBindDao)));
                                }

                                // For SIP-user sessions the owner id is loaded as a SIP stack
                                // user, and that user's description becomes the caller name.
                                if(aamSession.getOwnerTypeEnum().equals(NetspkEAamSessionOwnerType.SIP_USER)){
                                        final SipStackUsers user = sipStackUsersDao.load(aamSession.getOwnerid());
                                        agendaItemJson.setSipCallerName(user.getDescr());
                                }

                                // Sessions that end with no zone destination are dropped entirely.
                                if(!destinations.isEmpty()) {
                                        agendaItemJson.setDestinations(destinations);
                                        final List<EventSourceJson> sources = new ArrayList<>();
                                        // With a null prop source list the item gets an empty
                                        // sources list. With an empty list it gets one source
                                        // entry, but without priority fields.
                                        if (!(aamSession.getAamDevSource().getAamPropSources() == null)) {
                                                final EventSourceJson eventSourceJson = new EventSourceJson();
                                                /* Priority is taken from the first prop source */
                                                if (!aamSession.getAamDevSource().getAamPropSources().isEmpty()) {
                                                        final AamPropSource aamPropSource = aamSession.getAamDevSource().getAamPropSources().get(0);
                                                        eventSourceJson.setPriorityGroup(SourcePriorityGroup.priorityGroup(aamPropSource.getPriority()));
                                                        eventSourceJson.setPriority(aamPropSource.getPriority());
                                                }
                                                eventSourceJson.setSourceId(aamSession.getAamDevSource().getId());
                                                eventSourceJson.setSourceName(aamSession.getAamDevSource().getName());
                                                eventSourceJson.setSourceType(aamSession.getAamDevSource().getTypeEnum());
                                                // A session-derived source is always marked active,
                                                // since only playing sessions get this far.
                                                eventSourceJson.setActive(true);

                                                sources.add(eventSourceJson);
                                        }
                                        agendaItemJson.setSources(sources);
                                        results.add(agendaItemJson);
                                }
                        }
                });
                return results;
        }

    /**
     * Converts one calendar event through SchedulerServiceUtils.eventsToJson and copies its fields
     * into an item owned by SCHEDULER. The computed status is then replaced by DISABLED when the
     * zone or the event's source is disabled.
     */
    private static AgendaItemJson getAgendaItem(DbItfSchedulerCalendar dbItfSchedulerCalendar, AgendaItemStatus status, Integer nextCounter, AamZoneDao aamZoneDao, AamZoneBindDao aamZoneBindDao){
        final AgendaItemJson agendaItemJson = new AgendaItemJson();
        final EventJson eventJson = SchedulerServiceUtils.eventsToJson(dbItfSchedulerCalendar);
        agendaItemJson.setSchedulerId(eventJson.getSchedulerId());
        agendaItemJson.setEventId(eventJson.getId());
        agendaItemJson.setCategory(eventJson.getCategory());
        agendaItemJson.setOwnerType(NetspkEAamSessionOwnerType.SCHEDULER);
        agendaItemJson.setSources(eventJson.getSources());
        agendaItemJson.setStartTime(eventJson.getFrom());
        agendaItemJson.setEndTime(eventJson.getTo());
        // nextCounter is the number of further planned announcements hidden behind this item; it
        // is 0 elsewhere.
        agendaItemJson.setNextCounter(nextCounter);

        /* The event has a single destination zone */
        final AamZone aamZone = aamZoneDao.getAamZone(eventJson.getZoneId());
        agendaItemJson.setDestinations(List.of(ZoneUtil.constructZoneBrief(aamZone.getId(), aamZoneDao, aamZoneBindDao)));

        // Disabling takes precedence over any running or planned status, including ERROR or
        // PLAYING.
        if(aamZone.getAamProp().getEnableEnum().equals(NetspkEAamDefaultBool.FALSE) || isDisabledSource(dbItfSchedulerCalendar)){
                agendaItemJson.setStatus(AgendaItemStatus.DISABLED);
        } else {
                agendaItemJson.setStatus(status);
        }

        return agendaItemJson;
    }

        /**
         * Reports whether the event's source is disabled. With a single prop source, its enable
         * flag decides. With a prop set whose selector is non-zero and not larger than its source
         * count, the selected entry decides, and it overrides the earlier result.
         */
        private static boolean isDisabledSource(DbItfSchedulerCalendar dbItfSchedulerCalendar){
                boolean result = false;
                if(dbItfSchedulerCalendar.getScheduler().getAamPropSource() != null){
                        result = !dbItfSchedulerCalendar.getScheduler().getAamPropSource().getSource().getEnable();
                }

                if(dbItfSchedulerCalendar.getScheduler().getAamPropSet() != null &&
                        dbItfSchedulerCalendar.getScheduler().getAamPropSet().getSelector() != 0 &&
                        dbItfSchedulerCalendar.getScheduler().getAamPropSet().getPropSetSources().size() >= dbItfSchedulerCalendar.getScheduler().getAamPropSet().getSelector()){

                        // The selector is used as a 1-based index into the list in its stored
                        // order; isSelected, by contrast, sorts by sequence first. Selector 2 with
                        // three entries reads index 1.
                        final AamPropSource aamPropSource = dbItfSchedulerCalendar.getScheduler().getAamPropSet().getPropSetSources().get(dbItfSchedulerCalendar.getScheduler().getAamPropSet().getSelector() - 1).getAamPropSource();
                        result = !aamPropSource.getSource().getEnable();
                }

                return result;
        }

    /**
     * Groups calendar events by scheduler id, keeping each scheduler's events in input order. The
     * HashMap gives no defined order across schedulers, so result order in
     * getAgendaItemJsonForScheduler follows hash order.
     */
    private static Map<Integer, List<DbItfSchedulerCalendar>> getSchedulerEventMap (List<DbItfSchedulerCalendar> schedulerCalendars){
                final Map<Integer, List<DbItfSchedulerCalendar>> result = new HashMap<>();
                schedulerCalendars.forEach(schedulerCalendar -> {
                        if(!result.containsKey(schedulerCalendar.getSchedulerid())){
                                result.put(schedulerCalendar.getSchedulerid(), new ArrayList<>());
                        }

                        result.get(schedulerCalendar.getSchedulerid()).add(schedulerCalendar);
                });
                return result;
        }


        /**
         * Starts from PROCESSING. OPEN and STREAMING give PLAYING. DISABLED and READY give ERROR
         * only when the stored result status is not OK, and otherwise stay PROCESSING. Any other
         * status stays PROCESSING.
         */
        private static AgendaItemStatus getStatus(AamSession aamSession){
                AgendaItemStatus result = AgendaItemStatus.PROCESSING;

                if (PLAYING_STATUS_LIST.contains(aamSession.getStatusEnum())) {
                        result = AgendaItemStatus.PLAYING;
                } else if (POSSIBLE_ERROR_STATUS_LIST.contains(aamSession.getStatusEnum())) {
                        final AamResultStatus resultStatus = AamResultStatusUtil.getResultStatus(aamSession.getResultType(), aamSession.getResultId());
                        if(resultStatus != AamGeneralResultStatus.OK){
                                result = AgendaItemStatus.ERROR;
                        }
                }

                return result;
        }

        /**
         * An event whose start is before now is resolved from sessions and playlists. Otherwise,
         * including a start exactly at now, it is PLANNED.
         */
        private static AgendaItemStatus getSchedulerStatus(DbItfSchedulerCalendar dbItfSchedulerCalendar, List<AamSession> aamSessions, AamPlaylistItemDao aamPlaylistItemDao) {
                final AgendaItemStatus result;
                if( dbItfSchedulerCalendar.getStarttime().isBefore(LocalDateTime.now())){
                        result = getRunningStatus(dbItfSchedulerCalendar, aamSessions, aamPlaylistItemDao);
                } else {
                        result = AgendaItemStatus.PLANNED;
                }

                return result;
        }

        /**
         * Defaults to READY. A session lookup happens only when the scheduler reports it started,
         * or when the event is an announcement. Music that was never marked started becomes DONE
         * once its length has elapsed.
         */
        private static AgendaItemStatus getRunningStatus(DbItfSchedulerCalendar dbItfSchedulerCalendar, List<AamSession> aamSessions, AamPlaylistItemDao aamPlaylistItemDao) {
                AgendaItemStatus result = AgendaItemStatus.READY;
                if (Boolean.TRUE.equals(dbItfSchedulerCalendar.getScheduler().getStarted()) || isEventOfCategory(dbItfSchedulerCalendar, NetspkEAamSourceCategory.ANNOUNCEMENT)) {

                        Integer aamDevSourceId = null;
                        boolean devSourceIsShared = false;
                        // enabled stays true on the single prop source path; only a prop set can
                        // turn it off.
                        boolean enabled = true;
                        final Integer propId;

                        if (dbItfSchedulerCalendar.getScheduler().getAamPropSource() != null) {
                                propId = dbItfSchedulerCalendar.getScheduler().getAamPropSource().getPropid();
                                aamDevSourceId = dbItfSchedulerCalendar.getScheduler().getAamPropSource().getSourceid();
                                devSourceIsShared = dbItfSchedulerCalendar.getScheduler().getAamPropSource().getSource().isShare();

                        } else {
                                final AamPropSet aamPropSet = dbItfSchedulerCalendar.getScheduler().getAamPropSet();
                                enabled = aamPropSet.isEnable();
                                propId = aamPropSet.getPropid();

                                // The selected prop set entry is the one whose position, in
                                // sequence order, equals the selector; see isSelected.
                                final Optional<AamPropSetSource> propSetSourceOptional = aamPropSet.getPropSetSources().stream().filter(aamPropSetSource -> AgendaUtil.isSelected(aamPropSet.getSelector(), aamPropSet.getPropSetSources(), aamPropSetSource)).findFirst();
                                if (propSetSourceOptional.isPresent()) {
                                        aamDevSourceId = propSetSourceOptional.get().getAamPropSource().getSourceid();
                                        devSourceIsShared = propSetSourceOptional.get().getAamPropSource().getSource().isShare();
                                }
                        }

                        // Without a resolvable device source, such as a selector out of range, no
                        // session is searched and the status stays READY.
                        if (aamDevSourceId != null) {

                                // Effectively final copies are needed because the lambda below
                                // captures them.
                                final Integer finalAamDevSourceId = aamDevSourceId;
                                final boolean finalDevSourceIsShared = devSourceIsShared;
                                // The first session matching this source and prop determines the
                                // status, so the order of the session list matters when several
                                // match.
                                final Optional<AamSession> eventSessionOpt = aamSessions.stream().filter(aamSession -> AgendaUtil.filterEventSession(aamSession, propId, finalAamDevSourceId, finalDevSourceIsShared)).findFirst();

                                if (eventSessionOpt.isPresent()) {
                                        result = getStatus(eventSessionOpt.get());
                                        // Only PLAYING is refined further: it becomes DONE once
                                        // the content has ended, or READY when the prop set is
                                        // disabled. ERROR and PROCESSING pass through unchanged.
                                        if(result.equals(AgendaItemStatus.PLAYING)){
                                                if (isDone(dbItfSchedulerCalendar, aamPlaylistItemDao)) {
                                                        result = AgendaItemStatus.DONE;
                                                } else if(!enabled){
                                                        result = AgendaItemStatus.READY;
                                                }
                                        }

                                } else if (isEventOfCategory(dbItfSchedulerCalendar, NetspkEAamSourceCategory.ANNOUNCEMENT) ){
                                        /* No session => event finished earlier */
                                        result = AgendaItemStatus.DONE;
                                }
                        }
                } else if (isEventOfCategory(dbItfSchedulerCalendar, NetspkEAamSourceCategory.MUSIC) && isDone(dbItfSchedulerCalendar, aamPlaylistItemDao)) {
                        /* Music event whose length has already elapsed */
                        result = AgendaItemStatus.DONE;
                }
                return result;
        }

        /**
         * Copies and sorts the entries by sequence, so the selector is a 1-based position in
         * sequence order. With sequences 5 and 2, selector 1 picks the sequence-2 entry. A
         * selector of 0 or beyond the list size selects nothing. The sort is repeated for every
         * candidate tested.
         */
        public static boolean isSelected(Integer selector, List<AamPropSetSource> propSetSources, AamPropSetSource candidate) {
                final List<AamPropSetSource> sorted = new ArrayList<>(propSetSources);
                sorted.sort(Comparator.comparingInt(AamPropSetSourceBase::getSequence));

                if (selector > 0 && selector <= sorted.size()) {
                        return sorted.get(selector - 1).getId().equals(candidate.getId());
                }

                return false;
        }

        /**
         * A session belongs to the event only if it uses the same device source. A shared source
         * additionally accepts a session whose prop is a site, or whose prop id matches. A
         * non-shared source requires the prop id to match.
         */
        private static boolean filterEventSession(AamSession aamSession, Integer propId, Integer aamDevSourceId, boolean isDevSourceShared){
                boolean result = aamSession.getSourceid().equals(aamDevSourceId);
                if (isDevSourceShared) {
                        result = result && (aamSession.getAamProp().getObjectTypeEnum().equals(NetspkEAamPropType.SITE) || aamSession.getPropid().equals(propId));
                } else {
                        result = result && aamSession.getPropid().equals(propId);
                }
                return result;
        }

        /**
         * Music ends at the start plus its length in minutes. An announcement ends at the start
         * plus the summed durations of its playlist items in milliseconds: items of 30000 and
         * 45000 give 75 seconds. Other categories, or an announcement with no resolvable source,
         * are never done.
         */
        private static boolean isDone(DbItfSchedulerCalendar event, AamPlaylistItemDao aamPlaylistItemDao) {
                LocalDateTime endTime = null;
                if(isEventOfCategory(event, NetspkEAamSourceCategory.MUSIC)) {
                        endTime = event.getStarttime().plusMinutes(event.getLength());
                } else if (isEventOfCategory(event, NetspkEAamSourceCategory.ANNOUNCEMENT)){
                        AamPropSource propSource = event.getScheduler().getAamPropSource();
                        if (propSource == null) {
                                final AamPropSet aamPropSet = event.getScheduler().getAamPropSet();
                                propSource = aamPropSet.getPropSetSources().stream().filter(aamPropSetSource -> AgendaUtil.isSelected(aamPropSet.getSelector(), aamPropSet.getPropSetSources(), aamPropSetSource)).findFirst().map(AamPropSetSource::getAamPropSource).orElse(null);
                        }
                        if (propSource != null) {
                                // The playlist is looked up by the prop id of the source, not by
                                // the prop id of the scheduler.
                                final List<AamPlaylistItem> items = aamPlaylistItemDao.getPlaylistItems(propSource.getSource().getPropid());
                                int duration = 0;
                                for (AamPlaylistItem item: items) {
                                        duration += item.getAamLibraryItem().getDuration();
                                }
                                endTime = event.getStarttime().plus(duration, ChronoUnit.MILLIS);
                        }
                }
                // The end must lie strictly before now; an end exactly at now still counts as not
                // done.
                return endTime != null && endTime.isBefore(LocalDateTime.now());
        }

        /**
         * A single prop source gives its own category. For a prop set, the first entry in list
         * order decides, regardless of the selector or of sequence order.
         */
        private static boolean isEventOfCategory(DbItfSchedulerCalendar dbItfSchedulerCalendar, NetspkEAamSourceCategory category) {
                boolean result;
                if (dbItfSchedulerCalendar.getScheduler().getAamPropSource() != null) {
                        result = dbItfSchedulerCalendar.getScheduler().getAamPropSource().getSource().getAamCategory().getTypeEnum().equals(category);
                } else {
                        result = dbItfSchedulerCalendar.getScheduler().getAamPropSet().getPropSetSources().get(0).getAamPropSource().getSource().getAamCategory().getTypeEnum().equals(category);
                }
                return result;
        }
}
