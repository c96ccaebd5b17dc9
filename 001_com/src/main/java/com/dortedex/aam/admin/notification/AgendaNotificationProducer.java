/*
 * Turns change events from four scheduling and session tables into agenda item notifications on
 * the agenda topic for AAM_ADMIN holders. processNotify routes each event by table name to a
 * handler that parses the row out of the event. For removals of schedulers or calendar events it
 * sends a stub holding only the scheduler id. Otherwise it reloads current agenda items through
 * the DAOs and AgendaUtil and sends each one with the event's action. isSimilarEvent decides when
 * two queued items describe the same agenda entry.
 */
package com.dortedex.aam.admin.notification;

import com.dortedex.aam.admin.api.json.AgendaItemJson;
import com.dortedex.aam.admin.apiweb.v1.controller.stomp.JsonRpcNotification;
import com.dortedex.aam.admin.apiweb.v1.controller.stomp.NotificationSender;
import com.dortedex.aam.admin.db.model.sub.AamPropSet;
import com.dortedex.aam.admin.db.model.sub.AamSession;
import com.dortedex.aam.admin.db.model.sub.DbItfSchedulerCalendar;
import com.dortedex.aam.admin.db.model.sub.DbItfSchedulers;
import com.dortedex.aam.admin.enums.AgendaItemStatus;
import com.dortedex.aam.admin.notification.base.BaseEvent;
import com.dortedex.aam.admin.notification.base.BaseProducer;
import com.dortedex.aam.admin.notification.base.NotificationItem;
import com.dortedex.aam.admin.notification.base.WsActionType;
import com.dortedex.aam.admin.orm.dao.AamPlaylistItemDao;
import com.dortedex.aam.admin.orm.dao.AamSessionDao;
import com.dortedex.aam.admin.orm.dao.AamZoneBindDao;
import com.dortedex.aam.admin.orm.dao.AamZoneDao;
import com.dortedex.aam.admin.orm.dao.DbItfSchedulerCalendarDao;
import com.dortedex.aam.admin.orm.dao.DbItfSchedulersDao;
import com.dortedex.aam.admin.orm.dao.telephony.SipStackUsersDao;
import com.dortedex.aam.admin.util.AgendaUtil;
import com.dortedex.aam.admin.util.NotificationUtil;

import cz.nn.netspeaker.common.gen.enums.NetspkEAamSourceStatus;
import cz.nn.netspeaker.common.gen.enums.SecEPermission;
import cz.nn.nnmapper.exception.NoRecordException;

import java.time.LocalDate;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.List;

import lombok.extern.slf4j.Slf4j;

import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.messaging.simp.user.SimpUserRegistry;
import org.springframework.stereotype.Component;

@Slf4j
@Component
@ConditionalOnProperty(prefix = "AgendaNotificationProducer", name = "allowed", matchIfMissing = true)
public class AgendaNotificationProducer extends BaseProducer<AgendaItemJson> {
    private static final String TOPIC = "/topic/agenda";
    /**
     * Returned by getTables; each name must match a case in processNotify, otherwise an event for
     * it is only logged as an unknown table.
     */
    private static final List<String> TABLES = List.of("db_itf_schedulers",
            "db_itf_scheduler_calendar", "aam_session", "aam_prop_set");

    private static final SecEPermission[] PERMISSIONS = new SecEPermission[]{SecEPermission.AAM_ADMIN};

    private final DbItfSchedulerCalendarDao dbItfSchedulerCalendarDao;
    private final DbItfSchedulersDao dbItfSchedulersDao;
    private final AamSessionDao aamSessionDao;
    private final AamZoneDao aamZoneDao;
    private final AamZoneBindDao aamZoneBindDao;
    private final AamPlaylistItemDao aamPlaylistItemDao;
    private final SipStackUsersDao sipStackUsersDao;


    /**
     * Passes the sender and user registry to the base producer and keeps the DAOs used to rebuild
     * agenda items.
     */
    AgendaNotificationProducer(NotificationSender notificationSender, SimpUserRegistry simpUserRegistry, DbItfSchedulerCalendarDao dbItfSchedulerCalendarDao, DbItfSchedulersDao dbItfSchedulersDao, AamSessionDao aamSessionDao, AamZoneDao aamZoneDao, AamZoneBindDao aamZoneBindDao, AamPlaylistItemDao aamPlaylistItemDao, SipStackUsersDao sipStackUsersDao) {
        super(notificationSender, simpUserRegistry);
        this.dbItfSchedulerCalendarDao = dbItfSchedulerCalendarDao;
        this.dbItfSchedulersDao = dbItfSchedulersDao;
        this.aamSessionDao = aamSessionDao;
        this.aamZoneDao = aamZoneDao;
        this.aamZoneBindDao = aamZoneBindDao;
        this.aamPlaylistItemDao = aamPlaylistItemDao;
        this.sipStackUsersDao = sipStackUsersDao;
    }

    public void documentThis(JsonRpcNotificationAgendaItem notification) {
    }

    @Override
    public String getTopic() {
        return TOPIC;
    }

    @Override
    public SecEPermission[] getPermissions() {
        return PERMISSIONS;
    }

    @Override
    public List<String> getTables() {
        return TABLES;
    }

    @Override
    public boolean isSimilarEvent(NotificationItem<AgendaItemJson> ev1, NotificationItem<AgendaItemJson> ev2) {
        // if ev has scheduler id than comparison must to be with eventid and scheduler id = this must contain only 1 event
        // or if has scheduler id but does not have eventid than compariosin must be with scheduler id this includes all delete event notif
        // or if does not have both that this event is non scheduler event so we can try if notifiied items has same sip callername and ownertype
        if (ev1.getData().getSchedulerId() != null && ev1.getData().getEventId() != null) {
            // Example: an item with scheduler 4 and event 9 matches another with (4, 9) but not
            // (4, none) or (5, 9).
            return ev1.getData().getEventId().equals(ev2.getData().getEventId()) &&
                    ev1.getData().getSchedulerId().equals(ev2.getData().getSchedulerId());
        } else if (ev1.getData().getSchedulerId() != null) {
            // Reached by the removal stubs from processScheduler and processCalendar, which set
            // only the scheduler id, so any ev2 with that scheduler id matches whatever its event
            // id.
            return ev1.getData().getSchedulerId().equals(ev2.getData().getSchedulerId());
        } else {
            // Here ev1 has no scheduler id, and its event id, even if set, is not compared; ev2
            // must carry neither id, and then caller name and owner type decide.
            return ev2.getData().getEventId() == null && ev2.getData().getSchedulerId() == null &&
                    ev1.getData().getSipCallerName().equals(ev2.getData().getSipCallerName()) &&
                    ev1.getData().getOwnerType().equals(ev2.getData().getOwnerType());
        }
    }

    @Override
    public void processNotify(BaseEvent apiEvent) {
        // Dispatch is on the exact table string; the action stays inside the event and each
        // handler decides how to use it.
        switch (apiEvent.getTable()) {
            case "db_itf_schedulers":
                processScheduler(apiEvent);
                break;

            case "db_itf_scheduler_calendar":
                processCalendar(apiEvent);
                break;

            case "aam_session":
                processAamSession(apiEvent);
                break;

            case "aam_prop_set":
                processAamPropSet(apiEvent);
                break;

            default:
                log.error("Unknown table");
                break;
        }
    }

    private void processAamPropSet(BaseEvent apiEvent) {
        // Only updates count: a changed property set affects every scheduler built on it, so each
        // such scheduler is reloaded and all its items from today through seven days ahead are
        // resent as UPDATED. Insert and remove events are ignored.
        if (apiEvent.getAction().equals(WsActionType.UPDATED)) {
            AamPropSet aamPropSet = NotificationUtil.parseProperties(apiEvent, AamPropSet.class);
            if (aamPropSet != null) {
                List<DbItfSchedulers> schedulers = dbItfSchedulersDao.loadByPropSetId(aamPropSet.getId());
                schedulers.forEach(scheduler -> {
                            List<AgendaItemJson> data = getItemsByScheduler(scheduler);
                            data.forEach(item -> notify(item, WsActionType.UPDATED));
                        } //notify, to update each items in timeline.
                );
            }
        }
    }

    private void processAamSession(BaseEvent apiEvent) {
        AamSession aamSession = NotificationUtil.parseProperties(apiEvent, AamSession.class);
        if (aamSession != null) {
            // A removed session, or an update that leaves it INACTIVE, first triggers the
            // three-argument notify with no data and the flag set, before any per-item
            // notifications for the same action.
            if ((apiEvent.getAction().equals(WsActionType.REMOVED)) ||
                    (apiEvent.getAction().equals(WsActionType.UPDATED) &&
                            aamSession.getStatusEnum().equals(NetspkEAamSourceStatus.INACTIVE))) {
                notify(null, apiEvent.getAction(), true);
            }
            // When the session reload finds no record, only the no-data notification above (if
            // any) is sent.
            try {
                List<AgendaItemJson> data = getItemsBySession(aamSession);
                data.forEach(item -> notify(item, apiEvent.getAction())); //notify, to update each items in timeline.
            } catch (NoRecordException ignore) {
                // session not found, nothing to notify
            }
        }
    }

    private void processCalendar(BaseEvent apiEvent) {
        DbItfSchedulerCalendar event = NotificationUtil.parseProperties(apiEvent, DbItfSchedulerCalendar.class);
        // Keeps events that start after midnight today and before the last instant of the day
        // seven days ahead. On day D, an event at D+7 23:00 passes, one at D+8 00:00 does not, and
        // one exactly at 00:00 today fails the strict isAfter check.
        if (event != null && event.getStarttime().isAfter(LocalDate.now().atStartOfDay()) && event.getStarttime().isBefore(LocalDate.now().plusDays(7).atTime(LocalTime.MAX))) {
            // No reload is attempted for a removed calendar row; the stub carries only the
            // scheduler id, which isSimilarEvent's second branch compares.
            if (apiEvent.getAction().equals(WsActionType.REMOVED)) {
                AgendaItemJson data = new AgendaItemJson();
                data.setSchedulerId(event.getSchedulerid());
                notify(data, apiEvent.getAction());
            } else {
                // Other actions reload the event by its id and expand it against all sessions.
                List<AgendaItemJson> data = getItemsByEvents(event.getId());
                data.forEach(item -> notify(item, apiEvent.getAction())); //notify, to update each items in timeline.
            }
        }
    }

    private void processScheduler(BaseEvent apiEvent) {
        DbItfSchedulers schedulers = NotificationUtil.parseProperties(apiEvent, DbItfSchedulers.class);
        if (schedulers != null) {
            // Same split as processCalendar: a removal sends a scheduler-id stub, anything else
            // resends the scheduler's upcoming items.
            if (apiEvent.getAction().equals(WsActionType.REMOVED)) {
                AgendaItemJson data = new AgendaItemJson();
                data.setSchedulerId(schedulers.getId());
                notify(data, apiEvent.getAction());
            } else {
                List<AgendaItemJson> data = getItemsByScheduler(schedulers);
                data.forEach(item -> notify(item, apiEvent.getAction())); //notify, to update each items in timeline.
            }
        }
    }

    /**
     * Scheduler-owned sessions are matched against today's calendar events, and only items whose
     * status is PLAYING or STOPPED are kept. Other sessions are converted directly, with SIP user
     * data.
     */
    private List<AgendaItemJson> getItemsBySession(AamSession aamSession) {
        List<AgendaItemJson> results = new ArrayList<>();

        // The parsed event row is replaced by the stored row, so the owner type checked below is
        // the current one.
        aamSession = aamSessionDao.get(aamSession.getId());

        if (AgendaUtil.SCHED_OWNER_TYPES.contains(aamSession.getOwnerTypeEnum())) {
            // Passes no id list, only a time range from midnight to the last instant of today.
            List<DbItfSchedulerCalendar> dbItfSchedulerCalendars = dbItfSchedulerCalendarDao.selectEvents(null, LocalDate.now().atStartOfDay(), LocalDate.now().atTime(LocalTime.MAX));
            List<AgendaItemJson> agendaItemJsons = AgendaUtil.getAgendaItemJsonForScheduler(dbItfSchedulerCalendars, List.of(aamSession), aamZoneDao, aamZoneBindDao, aamPlaylistItemDao);
            agendaItemJsons.forEach(agendaItemJson -> {
                if (agendaItemJson.getStatus().equals(AgendaItemStatus.PLAYING) ||
                        agendaItemJson.getStatus().equals(AgendaItemStatus.STOPPED)) {
                    results.add(agendaItemJson);
                }
            });
        } else {
            results.addAll(AgendaUtil.getAgendaItemJson(List.of(aamSession), aamZoneDao, aamZoneBindDao, sipStackUsersDao));
        }
        return results;
    }

    /**
     * Selects the single event by id with no time bounds and builds its items together with every
     * session.
     */
    private List<AgendaItemJson> getItemsByEvents(Integer id) {
        List<DbItfSchedulerCalendar> dbItfSchedulerCalendars = dbItfSchedulerCalendarDao.selectEvents(List.of(id), null, null);
        List<AamSession> aamSessions = aamSessionDao.getAll();
        return AgendaUtil.getAgendaItemJsonForScheduler(dbItfSchedulerCalendars, aamSessions, aamZoneDao, aamZoneBindDao, aamPlaylistItemDao);
    }

    private List<AgendaItemJson> getItemsByScheduler(DbItfSchedulers schedulers) {
        List<AgendaItemJson> result = new ArrayList<>();
        // Uses the same seven-day window as processCalendar's filter. An empty result skips
        // loading all sessions and returns the empty list created above.
        List<DbItfSchedulerCalendar> dbItfSchedulerCalendars = dbItfSchedulerCalendarDao.selectEventsByScheduler(schedulers.getId(), LocalDate.now().atStartOfDay(), LocalDate.now().plusDays(7).atTime(LocalTime.MAX));
        if (!dbItfSchedulerCalendars.isEmpty()) {
            List<AamSession> aamSessions = aamSessionDao.getAll();
            result = AgendaUtil.getAgendaItemJsonForScheduler(dbItfSchedulerCalendars, aamSessions, aamZoneDao, aamZoneBindDao, aamPlaylistItemDao);
        }
        return result;
    }

    /**
     * Concrete subtype fixing the payload as a list of agenda notification items; documentThis
     * takes it as its parameter type.
     */
    protected static class JsonRpcNotificationAgendaItem extends JsonRpcNotification<List<NotificationItem<AgendaItemJson>>> {
    }
}
