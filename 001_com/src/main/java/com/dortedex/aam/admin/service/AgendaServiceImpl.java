/*
 * Backs the agenda and dashboard by reading scheduler calendar entries, live sessions and
 * configuration rows through DAOs injected at construction. Start and stop requests do not act
 * directly: they insert a maintenance command row and return its id, which checkCommand then polls
 * and deletes once the row reaches IDLE. Agenda listing merges calendar entries with current
 * sessions, while source selection writes straight to the event's property set. getHints derives
 * independent setup flags from zones, network nodes, zone sinks and sources. The class keeps no
 * mutable fields of its own.
 */
package com.dortedex.aam.admin.service;

import com.dortedex.aam.admin.api.json.AgendaItemJson;
import com.dortedex.aam.admin.api.json.DashboardHintJson;
import com.dortedex.aam.admin.apiweb.v1.controller.globalsettings.NodeInfoJson;
import com.dortedex.aam.admin.db.model.base.AamDevSourceBase;
import com.dortedex.aam.admin.db.model.sub.AamMaintenance;
import com.dortedex.aam.admin.db.model.sub.AamPropSet;
import com.dortedex.aam.admin.db.model.sub.AamSchedEvent;
import com.dortedex.aam.admin.db.model.sub.AamSession;
import com.dortedex.aam.admin.db.model.sub.DbItfSchedulerCalendar;
import com.dortedex.aam.admin.db.model.sub.SecUsers;
import com.dortedex.aam.admin.error.AgendaExceptionCodes;
import com.dortedex.aam.admin.orm.dao.AamCategoryDao;
import com.dortedex.aam.admin.orm.dao.AamDevSourceDao;
import com.dortedex.aam.admin.orm.dao.AamDevSourceInputDao;
import com.dortedex.aam.admin.orm.dao.AamMaintenanceDao;
import com.dortedex.aam.admin.orm.dao.AamPlaylistItemDao;
import com.dortedex.aam.admin.orm.dao.AamPropSetDao;
import com.dortedex.aam.admin.orm.dao.AamSchedEventDao;
import com.dortedex.aam.admin.orm.dao.AamSessionDao;
import com.dortedex.aam.admin.orm.dao.AamZoneBindDao;
import com.dortedex.aam.admin.orm.dao.AamZoneDao;
import com.dortedex.aam.admin.orm.dao.AamZoneSinkDao;
import com.dortedex.aam.admin.orm.dao.DbItfSchedulerCalendarDao;
import com.dortedex.aam.admin.orm.dao.NetInterfaceAddrDao;
import com.dortedex.aam.admin.orm.dao.NetInterfaceAddrTypeDao;
import com.dortedex.aam.admin.orm.dao.SecUsersDao;
import com.dortedex.aam.admin.orm.dao.telephony.SipStackUsersDao;
import com.dortedex.aam.admin.util.UserUtil;

import cz.nn.common.spring.web.error.AxisErrorException;
import cz.nn.common.spring.web.error.GeneralExceptionCodes;
import cz.nn.netspeaker.common.gen.enums.AppEResult;
import cz.nn.netspeaker.common.gen.enums.AppEResultType;
import cz.nn.netspeaker.common.gen.enums.DbitfESchedulerType;
import cz.nn.netspeaker.common.gen.enums.NetEInterfaceAddrType;
import cz.nn.netspeaker.common.gen.enums.NetspkEAamCommand;
import cz.nn.netspeaker.common.gen.enums.NetspkEAamCommandState;
import cz.nn.netspeaker.common.gen.enums.NetspkEAamSessionCommand;
import cz.nn.netspeaker.common.gen.enums.NetspkEAamSourceCategory;
import cz.nn.netspeaker.common.gen.enums.NetspkEAamSourceType;
import cz.nn.netspeaker.common.gen.enums.NetspkEAamZoneType;

import java.time.LocalDate;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Service;

import static com.dortedex.aam.admin.util.AgendaUtil.SCHED_OWNER_TYPES;
import static com.dortedex.aam.admin.util.AgendaUtil.getAgendaItemJson;
import static com.dortedex.aam.admin.util.AgendaUtil.getAgendaItemJsonForScheduler;
import static cz.nn.common.spring.web.error.ExceptionCodesUtils.prepareAxisErrorResponse;
import static org.springframework.http.HttpStatus.BAD_REQUEST;
import static org.springframework.http.HttpStatus.INTERNAL_SERVER_ERROR;

@Service
public class AgendaServiceImpl implements AgendaService {

    /**
     * Wildcard IPv4 address; getHints resolves it to an address row id and flags any node whose
     * streaming assignment uses that id.
     */
    private static final String ANY_IP = "0.0.0.0";

    /**
     * Collaborators for the methods below; aamZoneBindDao, aamPlaylistItemDao and sipStackUsersDao
     * are only handed on to AgendaUtil and never queried here.
     */
    private final DbItfSchedulerCalendarDao dbItfSchedulerCalendarDao;
    private final AamZoneDao aamZoneDao;
    private final AamZoneBindDao aamZoneBindDao;
    private final AamSessionDao aamSessionDao;
    private final AamSchedEventDao aamSchedEventDao;
    private final AamPropSetDao aamPropSetDao;
    private final AamMaintenanceDao aamMaintenanceDao;
    private final SecUsersDao secUsersDao;
    private final AamPlaylistItemDao aamPlaylistItemDao;

    private final GlobalSettingsIFService globalSettingsIFService;
    private final AamZoneSinkDao aamZoneSinkDao;
    private final AamDevSourceDao aamDevSourceDao;
    private final NetInterfaceAddrDao netInterfaceAddrDao;
    private final NetInterfaceAddrTypeDao netInterfaceAddrTypeDao;
    private final AamCategoryDao aamCategoryDao;
    private final SipStackUsersDao sipStackUsersDao;
    private final AamDevSourceInputDao aamDevSourceInputDao;

    /**
     * Plain constructor injection; each collaborator is stored in a final field and none is
     * checked for null here.
     */
    public AgendaServiceImpl(DbItfSchedulerCalendarDao dbItfSchedulerCalendarDao, AamZoneDao aamZoneDao,
                             AamZoneBindDao aamZoneBindDao, AamSessionDao aamSessionDao,
                             AamSchedEventDao aamSchedEventDao, AamPropSetDao aamPropSetDao,
                             AamMaintenanceDao aamMaintenanceDao, SecUsersDao secUsersDao,
                             AamPlaylistItemDao aamPlaylistItemDao,
                             GlobalSettingsIFService globalSettingsIFService, AamZoneSinkDao aamZoneSinkDao,
                             AamDevSourceDao aamDevSourceDao, NetInterfaceAddrDao netInterfaceAddrDao,
                             NetInterfaceAddrTypeDao netInterfaceAddrTypeDao, AamCategoryDao aamCategoryDao,
                             SipStackUsersDao sipStackUsersDao, AamDevSourceInputDao aamDevSourceInputDao) {
        this.dbItfSchedulerCalendarDao = dbItfSchedulerCalendarDao;
        this.aamZoneDao = aamZoneDao;
        this.aamZoneBindDao = aamZoneBindDao;
        this.aamSchedEventDao = aamSchedEventDao;
        this.aamPropSetDao = aamPropSetDao;
        this.aamMaintenanceDao = aamMaintenanceDao;
        this.secUsersDao = secUsersDao;
        this.aamSessionDao = aamSessionDao;
        this.globalSettingsIFService = globalSettingsIFService;
        this.aamZoneSinkDao = aamZoneSinkDao;
        this.aamDevSourceDao = aamDevSourceDao;
        this.netInterfaceAddrDao = netInterfaceAddrDao;
        this.netInterfaceAddrTypeDao = netInterfaceAddrTypeDao;
        this.aamCategoryDao = aamCategoryDao;
        this.aamPlaylistItemDao = aamPlaylistItemDao;
        this.sipStackUsersDao = sipStackUsersDao;
        this.aamDevSourceInputDao = aamDevSourceInputDao;
    }

    /**
     * Queries calendar entries between 00:00 and LocalTime.MAX (23:59:59.999999999) of the given
     * day, then builds items from them plus live sessions. For example, a 1440-minute event
     * starting at 12:00 the day before fails the filter below, one starting at 00:00 on the
     * requested day passes, and events of any other length pass regardless of start.
     */
    @Override
    public List<AgendaItemJson> getAgendaData(LocalDate date) {
        List<DbItfSchedulerCalendar> dbItfSchedulerCalendars =
                dbItfSchedulerCalendarDao.selectEvents(null, null, date.atTime(LocalTime.MIN),
                        date.atTime(LocalTime.MAX), true, false, null, null);
        // whole-day (1440 min) events are kept only when they start at the beginning of the given day
        dbItfSchedulerCalendars = dbItfSchedulerCalendars.stream()
                .filter(event -> !event.getLength().equals(1440) ||
                        event.getStarttime().equals(date.atTime(LocalTime.MIN))).toList();
        // Live sessions only matter for today's agenda, judged by LocalDate.now() in the system
        // default time zone; for any other date the list stays empty, so both splits are empty and
        // only calendar entries produce items.
        List<AamSession> aamSessions = new ArrayList<>();
        if (date.equals(LocalDate.now())) {
            aamSessions = aamSessionDao.getAll();
        }
        // Sessions with a scheduler owner type go with the calendar entries so AgendaUtil can pair
        // them; the rest become standalone items. The two filters are exact complements, so each
        // session lands in exactly one list.
        List<AamSession> schedulerSessions =
                aamSessions.stream().filter(aamSession ->
                        SCHED_OWNER_TYPES.contains(aamSession.getOwnerTypeEnum())).toList();
        List<AamSession> otherSessions = aamSessions.stream().filter(aamSession ->
                        !SCHED_OWNER_TYPES.contains(aamSession.getOwnerTypeEnum())).toList();
        // Scheduler-derived items come first, then the other sessions; no sorting is applied here.
        List<AgendaItemJson> agendaItemJsons = new ArrayList<>();
        agendaItemJsons.addAll(getAgendaItemJsonForScheduler(dbItfSchedulerCalendars, schedulerSessions,
                aamZoneDao, aamZoneBindDao, aamPlaylistItemDao));
        agendaItemJsons.addAll(getAgendaItemJson(otherSessions, aamZoneDao, aamZoneBindDao, sipStackUsersDao));
        return agendaItemJsons;
    }

    /**
     * Queues a PLAY control command for the event; the returned maintenance id is the value
     * checkCommand expects.
     */
    @Override
    public Integer startEvent(int schedEventId) {
        return createSchedulerMaintenance(schedEventId, NetspkEAamSessionCommand.PLAY);
    }

    /**
     * Polls a queued command: a missing row raises COMMAND_NOT_FOUND with status 500, and any
     * state other than IDLE returns true without touching the row.
     */
    @Override
    public boolean checkCommand(Integer commandId) {
        AamMaintenance aamMaintenance = aamMaintenanceDao.getById(commandId);

        if (aamMaintenance == null) {
            throw new AxisErrorException(prepareAxisErrorResponse(GeneralExceptionCodes.COMMAND_NOT_FOUND,
                    INTERNAL_SERVER_ERROR.value(), commandId));
        }

        if (aamMaintenance.getState() != NetspkEAamCommandState.IDLE.getCode()) return true;

        // Once IDLE, the row is deleted on both outcomes, so checking the same id again hits the
        // not-found branch. GENERAL with OK returns false; any other result type or id throws
        // COMMAND_ERROR with status 400, carrying both values.
        if (aamMaintenance.getResultType() == AppEResultType.GENERAL.getCode() &&
                aamMaintenance.getResultId() == AppEResult.OK.getCode()) {
            aamMaintenanceDao.delete(commandId);
            return false;
        }

        aamMaintenanceDao.delete(commandId);
        throw new AxisErrorException(prepareAxisErrorResponse(GeneralExceptionCodes.COMMAND_ERROR,
                BAD_REQUEST.value(), commandId, aamMaintenance.getResultType(), aamMaintenance.getResultId()));
    }

    /**
     * Same path as startEvent, with the STOP session command.
     */
    @Override
    public Integer stopEvent(int schedEventId) {
        return createSchedulerMaintenance(schedEventId, NetspkEAamSessionCommand.STOP);
    }

    /**
     * The calendar entry is resolved to its scheduler event first, because the command targets the
     * AamSchedEvent id, not the calendar entry id. Int1 holds the session command code, int2 the
     * scheduler event id and int3 the requesting user's id when one resolves.
     */
    private Integer createSchedulerMaintenance(int schedEventId, NetspkEAamSessionCommand command) {
        DbItfSchedulerCalendar dbItfSchedulerCalendar = dbItfSchedulerCalendarDao.getById(schedEventId);
        AamSchedEvent aamSchedEvent = aamSchedEventDao.get(dbItfSchedulerCalendar.getSchedulerid());

        AamMaintenance aamMaintenance = new AamMaintenance();
        aamMaintenance.setCommand(NetspkEAamCommand.CONTROL_SCHED_SESSION.getCode());
        // New rows start in RUN, so checkCommand reports true until the row's state becomes IDLE.
        aamMaintenance.setState(NetspkEAamCommandState.RUN.getCode());
        aamMaintenance.setRemove(false);
        aamMaintenance.setInt1(command.getCode());
        aamMaintenance.setInt2(aamSchedEvent.getId());

        // Without a current username or a matching SecUsers row, int3 stays unset and the command
        // is still created.
        String currentUsername = UserUtil.getCurrentUsername();
        if (currentUsername != null) {
            SecUsers currentSecUser = secUsersDao.getSecUserByUsername(currentUsername);
            if (currentSecUser != null) {
                aamMaintenance.setInt3(currentSecUser.getId());
            }
        }
        aamMaintenanceDao.create(aamMaintenance);

        // The id is read from the same object after create; it is the handle checkCommand looks
        // up.
        return aamMaintenance.getId();
    }

    /**
     * Switches the input of a multi-source event by storing the chosen selector on its property
     * set.
     */
    @Override
    public void selectSource(int schedEventId, int selectedSource) {
        DbItfSchedulerCalendar dbItfSchedulerCalendar = dbItfSchedulerCalendarDao.getById(schedEventId);
        AamSchedEvent aamSchedEvent = aamSchedEventDao.get(dbItfSchedulerCalendar.getSchedulerid());

        // Only an event whose scheduled object is an AAM_PROP_SET qualifies; the object id names
        // the prop set to update. Any other object type fails with AXIS_AAM_NOT_MULTISOURCE_EVENT
        // (400) before anything is written.
        if (aamSchedEvent.getObjecttype() == DbitfESchedulerType.AAM_PROP_SET.getCode()) {
            AamPropSet aamPropSet = aamPropSetDao.get(aamSchedEvent.getObjectid());
            aamPropSet.setSelector(selectedSource);
            aamPropSetDao.save(aamPropSet);
        } else {
            throw new AxisErrorException(prepareAxisErrorResponse(AgendaExceptionCodes.AXIS_AAM_NOT_MULTISOURCE_EVENT,
                    BAD_REQUEST.value()));
        }
    }

    /**
     * Each flag is computed separately from current rows; none depends on another.
     */
    @Override
    public DashboardHintJson getHints() {
        DashboardHintJson dashboardHintJson = new DashboardHintJson();
        // The root zone is excluded from both zone checks, so a system holding only the root zone
        // reports no physical zones and no content zone as true, since noneMatch on an empty
        // stream yields true.
        int rootZoneId = aamZoneDao.getRootZone().getId();

        dashboardHintJson.setNoPhysicalZonesCreated(aamZoneDao.getAll().stream()
                .filter(aamZone -> aamZone.getId() != rootZoneId)
                .noneMatch(aamZone -> aamZone.getTypeEnum().equals(NetspkEAamZoneType.PHYSICAL)));

        dashboardHintJson.setNoContentZoneCreated(aamZoneDao.getAll().stream()
                .filter(aamZone -> aamZone.getId() != rootZoneId)
                .noneMatch(aamZone -> aamZone.getTypeEnum().equals(NetspkEAamZoneType.CONTENT)));

        List<NodeInfoJson> networkNodes = globalSettingsIFService.getNodes();
        int anyInterfaceId = netInterfaceAddrDao.getNetInterfaceAddrByIp(ANY_IP).getId();
        int streamInterfaceId =
                netInterfaceAddrTypeDao.getNetInterfaceAddrType(NetEInterfaceAddrType.STREAMING).getId();
        dashboardHintJson.setNoNetworkInterfaceSelected(networkNodes.stream()
                .anyMatch(node -> node.getNetInterfaceAddrList().stream()
                        .anyMatch(addrAssign -> addrAssign.getNetInterfaceAddrId() == anyInterfaceId &&
                                addrAssign.getNetInterfaceAddrTypeId() == streamInterfaceId)));

        // True only when there are no zone sink rows at all.
        dashboardHintJson.setNoAssignedDevices(aamZoneSinkDao.listAll().isEmpty());

        // noMusicSourcesCreated needs both lists empty: INPUT sources whose input properties have
        // bridge set, counted regardless of category or enable flag, and enabled non-INPUT sources
        // in the MUSIC category. For example, one bridged input alone makes it false, while a
        // single disabled music-category source with no bridged inputs leaves it true.
        int musicCategoryId = aamCategoryDao.getByType(NetspkEAamSourceCategory.MUSIC.getCode()).getId();
        dashboardHintJson.setNoMusicSourcesCreated(aamDevSourceDao.findSourceByType(NetspkEAamSourceType.INPUT.getCode())
                .stream()
                .filter(aamDevSource -> aamDevSourceInputDao.getAamDevSourceInput(aamDevSource.getPropid()).getBridge())
                .toList().isEmpty() &&
                aamDevSourceDao.findSourceByCategoryId(musicCategoryId).stream()
                        .filter(aamDevSource ->
                                aamDevSource.getType() != NetspkEAamSourceType.INPUT.getCode())
                        .filter(AamDevSourceBase::getEnable).toList().isEmpty());

        return dashboardHintJson;
    }
}
