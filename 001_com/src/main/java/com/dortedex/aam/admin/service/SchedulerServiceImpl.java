/*
 * Spring service that stores schedulers from request JSON and reads and edits the calendar events
 * kept for them. Create and update both turn the request's sources into prop-source rows, then
 * hand off to persistScheduler. For a library file with no source yet in the zone, a one-item
 * playfile source is made first. persistScheduler validates the request, then writes in a fixed
 * order: the scheduler row, its colour map, the scheduler-event row, its time rows and, on create
 * only, the source priority. Event reads fetch calendar rows in a time window and add a
 * single-event flag, library item details and colours. Editing an event either splits off an
 * exception row or removes an exception that again matches a deleted regular occurrence.
 */
package com.dortedex.aam.admin.service;

import com.dortedex.aam.admin.api.json.EventSourceJson;
import com.dortedex.aam.admin.api.json.LibraryItemJson;
import com.dortedex.aam.admin.api.json.SchedulerSourceJson;
import com.dortedex.aam.admin.api.json.SourcePriorityGroup;
import com.dortedex.aam.admin.apiweb.v1.controller.event.EventJson;
import com.dortedex.aam.admin.apiweb.v1.controller.event.HasExceptionJson;
import com.dortedex.aam.admin.apiweb.v1.controller.scheduler.DailyRecurrencesEnum;
import com.dortedex.aam.admin.apiweb.v1.controller.scheduler.MonthlyRecurrenceEnum;
import com.dortedex.aam.admin.apiweb.v1.controller.scheduler.RecureEveryEnum;
import com.dortedex.aam.admin.apiweb.v1.controller.scheduler.RelativeOpenTimeJson;
import com.dortedex.aam.admin.apiweb.v1.controller.scheduler.RelativeToType;
import com.dortedex.aam.admin.apiweb.v1.controller.scheduler.SchedulerJson;
import com.dortedex.aam.admin.apiweb.v1.controller.scheduler.SpecificTimeJson;
import com.dortedex.aam.admin.apiweb.v1.controller.scheduler.TimeSchedulingEnum;
import com.dortedex.aam.admin.apiweb.v1.controller.scheduler.YearlyRecurrenceEnum;
import com.dortedex.aam.admin.db.model.base.AamPropSetSourceBase;
import com.dortedex.aam.admin.db.model.base.DbItfSchedulerCalendarBase;
import com.dortedex.aam.admin.db.model.sub.AamCategory;
import com.dortedex.aam.admin.db.model.sub.AamColourMap;
import com.dortedex.aam.admin.db.model.sub.AamDevSource;
import com.dortedex.aam.admin.db.model.sub.AamLibraryItem;
import com.dortedex.aam.admin.db.model.sub.AamPlaylist;
import com.dortedex.aam.admin.db.model.sub.AamPlaylistItem;
import com.dortedex.aam.admin.db.model.sub.AamProp;
import com.dortedex.aam.admin.db.model.sub.AamPropSet;
import com.dortedex.aam.admin.db.model.sub.AamPropSetSource;
import com.dortedex.aam.admin.db.model.sub.AamPropSource;
import com.dortedex.aam.admin.db.model.sub.AamSchedEvent;
import com.dortedex.aam.admin.db.model.sub.AamSessionQueue;
import com.dortedex.aam.admin.db.model.sub.AamSite;
import com.dortedex.aam.admin.db.model.sub.AamZone;
import com.dortedex.aam.admin.db.model.sub.DbItfOpeningHours;
import com.dortedex.aam.admin.db.model.sub.DbItfSchedulerCalendar;
import com.dortedex.aam.admin.db.model.sub.DbItfSchedulerTimes;
import com.dortedex.aam.admin.db.model.sub.DbItfSchedulers;
import com.dortedex.aam.admin.error.SchedulerExceptionCodes;
import com.dortedex.aam.admin.error.ServerExceptionCodes;
import com.dortedex.aam.admin.orm.dao.AamCategoryDao;
import com.dortedex.aam.admin.orm.dao.AamColourDao;
import com.dortedex.aam.admin.orm.dao.AamColourMapDao;
import com.dortedex.aam.admin.orm.dao.AamDevSourceDao;
import com.dortedex.aam.admin.orm.dao.AamLibraryItemDao;
import com.dortedex.aam.admin.orm.dao.AamPlaylistDao;
import com.dortedex.aam.admin.orm.dao.AamPlaylistItemDao;
import com.dortedex.aam.admin.orm.dao.AamPropCategoryDao;
import com.dortedex.aam.admin.orm.dao.AamPropDao;
import com.dortedex.aam.admin.orm.dao.AamPropSetDao;
import com.dortedex.aam.admin.orm.dao.AamPropSourceDao;
import com.dortedex.aam.admin.orm.dao.AamSchedEventDao;
import com.dortedex.aam.admin.orm.dao.AamSessionQueueDao;
import com.dortedex.aam.admin.orm.dao.AamSiteDao;
import com.dortedex.aam.admin.orm.dao.AamZoneDao;
import com.dortedex.aam.admin.orm.dao.DbItfOpeningHoursDao;
import com.dortedex.aam.admin.orm.dao.DbItfSchedulerCalendarDao;
import com.dortedex.aam.admin.orm.dao.DbItfSchedulerTimesDao;
import com.dortedex.aam.admin.orm.dao.DbItfSchedulersDao;
import com.dortedex.aam.admin.service.intermediate.SchedulerIntermediateService;
import com.dortedex.aam.admin.util.PropCategoryUtil;
import com.dortedex.aam.admin.util.SchedulerServiceUtils;

import cz.nn.common.spring.web.error.AxisErrorException;
import cz.nn.common.spring.web.error.Validate;
import cz.nn.common.spring.web.page.UnpagedCollectionWrapper;
import cz.nn.netspeaker.common.gen.enums.DbitfESchedulerDay;
import cz.nn.netspeaker.common.gen.enums.DbitfESchedulerEndType;
import cz.nn.netspeaker.common.gen.enums.DbitfESchedulerRepeatType;
import cz.nn.netspeaker.common.gen.enums.DbitfESchedulerTimeSched;
import cz.nn.netspeaker.common.gen.enums.DbitfESchedulerType;
import cz.nn.netspeaker.common.gen.enums.NetspkEAamColouringType;
import cz.nn.netspeaker.common.gen.enums.NetspkEAamSchedMode;
import cz.nn.netspeaker.common.gen.enums.NetspkEAamSourceCategory;
import cz.nn.netspeaker.common.gen.enums.NetspkEAamSourceType;
import cz.nn.netspeaker.common.gen.enums.NetspkEAamZoneType;
import cz.nn.nnmapper.exception.NoRecordException;
import cz.nn.nnmapper.exception.SaveException;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import lombok.extern.slf4j.Slf4j;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpStatus;
import org.springframework.retry.annotation.Backoff;
import org.springframework.retry.annotation.Retryable;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Isolation;
import org.springframework.transaction.annotation.Transactional;

import static cz.nn.common.spring.web.error.ExceptionCodesUtils.prepareAxisErrorResponse;
import static java.lang.Boolean.TRUE;
import static org.springframework.http.HttpStatus.NOT_FOUND;
import static org.springframework.http.HttpStatus.UNPROCESSABLE_ENTITY;

@Slf4j
@Transactional
@Service
public class SchedulerServiceImpl implements SchedulerService {

    private final DbItfSchedulersDao dbItfSchedulersDao;
    private final AamZoneDao aamZoneDao;
    private final AamPlaylistDao aamPlaylistDao;
    private final AamPropSourceDao aamPropSourceDao;
    private final AamPropDao aamPropDao;
    private final AamSessionQueueDao aamSessionQueueDao;
    private final DbItfSchedulerTimesDao dbItfSchedulerTimesDao;
    private final AamDevSourceDao aamDevSourceDao;
    private final ZoneService zoneService;
    private final DbItfSchedulerCalendarDao dbItfSchedulerCalendarDao;
    private final AamColourDao aamColourDao;
    private final AamColourMapDao aamColourMapDao;
    private final AamSiteDao aamSiteDao;
    private final DbItfOpeningHoursDao dbItfOpeningHoursDao;
    private final AamCategoryDao aamCategoryDao;
    private final AamPropCategoryDao aamPropCategoryDao;
    private final AamPlaylistItemDao aamPlaylistItemDao;
    private final AamLibraryItemDao aamLibraryItemDao;
    private final AamSchedEventDao aamSchedEventDao;
    private final SchedulerIntermediateService schedulerIntermediateService;
    private final AamPropSetDao aamPropSetDao;
    private final SourcePriorityGroupService sourcePriorityGroupService;

    /**
     * The constructor takes its parameters in a different order from the field declarations. When
     * adding a dependency, match parameters to fields by name, not by position.
     */
    public SchedulerServiceImpl(AamPropDao aamPropDao, DbItfSchedulersDao dbItfSchedulersDao, AamZoneDao aamZoneDao,
                                AamPlaylistDao aamPlaylistDao, AamPropSourceDao aamPropSourceDao,
                                DbItfSchedulerTimesDao dbItfSchedulerTimesDao, DbItfOpeningHoursDao dbItfOpeningHoursDao,
                                AamDevSourceDao aamDevSourceDao, ZoneService zoneService,
                                DbItfSchedulerCalendarDao dbItfSchedulerCalendarDao, AamColourDao aamColourDao,
                                AamColourMapDao aamColourMapDao, AamSiteDao aamSiteDao, AamCategoryDao aamCategoryDao,
                                AamPropCategoryDao aamPropCategoryDao, AamPlaylistItemDao aamPlaylistItemDao,
                                AamLibraryItemDao aamLibraryItemDao, AamSessionQueueDao aamSessionQueueDao,
                                AamSchedEventDao aamSchedEventDao, SchedulerIntermediateService schedulerIntermediateService,
                                AamPropSetDao aamPropSetDao, SourcePriorityGroupService sourcePriorityGroupService) {
        this.aamPropDao = aamPropDao;
        this.dbItfSchedulersDao = dbItfSchedulersDao;
        this.aamZoneDao = aamZoneDao;
        this.aamPlaylistDao = aamPlaylistDao;
        this.aamPropSourceDao = aamPropSourceDao;
        this.dbItfSchedulerTimesDao = dbItfSchedulerTimesDao;
        this.dbItfOpeningHoursDao = dbItfOpeningHoursDao;
        this.aamDevSourceDao = aamDevSourceDao;
        this.zoneService = zoneService;
        this.dbItfSchedulerCalendarDao = dbItfSchedulerCalendarDao;
        this.aamColourDao = aamColourDao;
        this.aamColourMapDao = aamColourMapDao;
        this.aamSiteDao = aamSiteDao;
        this.aamCategoryDao = aamCategoryDao;
        this.aamPropCategoryDao = aamPropCategoryDao;
        this.aamPlaylistItemDao = aamPlaylistItemDao;
        this.aamLibraryItemDao = aamLibraryItemDao;
        this.aamSessionQueueDao = aamSessionQueueDao;
        this.aamSchedEventDao = aamSchedEventDao;
        this.schedulerIntermediateService = schedulerIntermediateService;
        this.aamPropSetDao = aamPropSetDao;
        this.sourcePriorityGroupService = sourcePriorityGroupService;
    }

    /**
     * createScheduler passes ALLOWED and updateScheduler passes NOT_ALLOWED. The value only gates
     * the priority-group step at the end of persistScheduler, so an update never changes a
     * source's priority.
     */
    private enum PrioritySetting {NOT_ALLOWED, ALLOWED}

    /**
     * Shared write path for create and update. On create, sched is a new entity; on update, it is
     * the loaded one. aamPropSources must be non-empty and in request order. Element 0 gives the
     * prop id for a prop set, or is the single source otherwise. The request's sources list must
     * also be non-empty, because its first entry is read for the priority group.
     */
    private void persistScheduler(SchedulerJson schedulerJson, DbItfSchedulers sched,  List<AamPropSource> aamPropSources, PrioritySetting prioritySetting) {
        // This check runs again even after createScheduler has called it. The on-disk file test
        // inside it applies only when the JSON has no id, so it is skipped on update when the id
        // is set.
        validateMandatoryFields(schedulerJson);

        Validate.notNull(schedulerJson.getStartOn(), "startOn");
        Validate.notNull(schedulerJson.getColorId(), "colorId");

        // Each time-scheduling type requires its own non-empty list. Any other value, including
        // null, skips both checks. persistTimes then clears the old time rows and writes none.
        if (schedulerJson.getTimeSchedulingType() == TimeSchedulingEnum.RELATIVE_TO_OPENING_HOUR) {
            Validate.notEmptyList(schedulerJson.getRelativeTimes(), "relativeTimes");
        }

        if (schedulerJson.getTimeSchedulingType() == TimeSchedulingEnum.SPECIFIC_TIME) {
            Validate.notEmptyList(schedulerJson.getSpecificTimes(), "specificTimes");
        }

        sched.setName(schedulerJson.getName());

        // Category must be non-null because equals is called on it. Music schedulers point at a
        // prop set holding all requested sources. Every other category points at one prop source.
        if (schedulerJson.getCategory().equals(NetspkEAamSourceCategory.MUSIC) ) {
            AamPropSet aamPropSet = new AamPropSet();
            // An existing set is reused only when the scheduler already points at a prop set. If
            // that row is gone, a fresh set is used and saving it creates a new id.
            if(sched.getExtid() != null && sched.getType().equals(DbitfESchedulerType.AAM_PROP_SET.getCode())) {
                aamPropSet = aamPropSetDao.getOpt(sched.getExtid()).orElse(new AamPropSet());
            }

            aamPropSet.setPropid(aamPropSources.get(0).getPropid());
            // The selector is 0 only when autostart is explicitly false. For null or true it is 1.
            // For example, autostart=false gives 0 and autostart=null gives 1.
            aamPropSet.setSelector(schedulerJson.getAutostart() != null
                    && !TRUE.equals(schedulerJson.getAutostart()) ? 0 : 1);
            AamPropSet finalAamPropSet = aamPropSet;
            // Builds one set entry per requested source, with a 1-based sequence in request order.
            // When the set already has entries, each new entry takes the id of the old entry with
            // the same prop-source id, so saving updates that row. Example: requested [A, B] with
            // an old entry only for B gives A (id null, seq 1) and B (old id, seq 2).
            List<AamPropSetSource> aamPropSetSources = IntStream.range(0, aamPropSources.size()).mapToObj(  index -> {
                AamPropSetSource aamPropSetSource = new AamPropSetSource();
                if (finalAamPropSet.getPropSetSources() != null) {
                    aamPropSetSource.setId(finalAamPropSet.getPropSetSources().stream()
                            .filter(sourceSet -> sourceSet.getPropsourceid()
                                    .equals(aamPropSources.get(index).getId()))
                            .map(AamPropSetSourceBase::getId)
                            .findFirst()
                            .orElse(null));
                    aamPropSetSource.setPropsetid(finalAamPropSet.getId());
                }
                aamPropSetSource.setPropsourceid(aamPropSources.get(index).getId());
                aamPropSetSource.setSequence(index+1);
                return aamPropSetSource;
            }).toList();

            // When no entry matched at all, an old entry whose device source is no longer
            // requested hands its id to the first new entry. That keeps one existing row in use.
            // If several old entries qualify, the last one visited wins, because each assignment
            // overwrites the previous one.
            if(aamPropSet.getPropSetSources() != null && aamPropSetSources.stream().allMatch(source -> source.getId() == null)){
                aamPropSet.getPropSetSources().forEach(propSetSource -> {
                    if(aamPropSources.stream().noneMatch(source -> propSetSource.getAamPropSource().getSourceid().equals(source.getSourceid()))){
                        aamPropSetSources.get(0).setId(propSetSource.getId());
                    }
                });
            }
            aamPropSet.setPropSetSources(aamPropSetSources);
            aamPropSetDao.save(aamPropSet);

            // The set id is read only after save, so for a new set it is the freshly assigned one.
            sched.setExtid(aamPropSet.getId());
            sched.setType(DbitfESchedulerType.AAM_PROP_SET.getCode());
        } else {
            // Non-music schedulers use only the first prop source, even if more were sent.
            sched.setExtid(aamPropSources.get(0).getId());
            sched.setType(DbitfESchedulerType.AAM_PROP_SOURCE.getCode());
        }

        // Only the date is kept; the time part is always midnight.
        sched.setStartdate(schedulerJson.getStartOn().atStartOfDay());

        // A null endOnType leaves the stored end type as it was on an updated scheduler. Date and
        // occurrence count are written only for their matching end type.
        if (schedulerJson.getEndOnType() != null) {
            sched.setEndtypeEnum(schedulerJson.getEndOnType());
        }
        if (schedulerJson.getEndOnType() == DbitfESchedulerEndType.END_BY_DATE) {
            Validate.notNull(schedulerJson.getEndOn(), "endOn");
            sched.setEnddate(schedulerJson.getEndOn().atStartOfDay());
        } else if (schedulerJson.getEndOnType() == DbitfESchedulerEndType.END_BY_OCCURENCIES) {
            Validate.notNull(schedulerJson.getMaxOccurencies(), "maxOccurencies");
            sched.setEndoccurencies(schedulerJson.getMaxOccurencies());
        }

        // Throws when repeatType and its sub-type do not form a supported pair, before any repeat
        // field is written.
        DbitfESchedulerRepeatType dbitfESchedulerRepeatType = getDbitfESchedulerRepeatType(schedulerJson);
        sched.setRepeattype(dbitfESchedulerRepeatType.getCode());

        // Each repeat branch writes only its own columns. Values left from a previous repeat type
        // stay on an updated row.
        if (dbitfESchedulerRepeatType == DbitfESchedulerRepeatType.DAILY_EVERY_X_DAY) {
            Validate.notNull(schedulerJson.getDayEvery(), "dayEvery");
            sched.setDayilyrecure(schedulerJson.getDayEvery() != null ? schedulerJson.getDayEvery() : 1);
        }
        if (dbitfESchedulerRepeatType == DbitfESchedulerRepeatType.WEEKLY) {
            Validate.notNull(schedulerJson.getWeekEvery(), "weekEvery");
            sched.setWeeklyrecure(schedulerJson.getWeekEvery());
            // The weekday mask is built from the per-day flags. A weekly scheduler with no day
            // flagged stores 0.
            sched.setWeeklydaymask(toDayMask(schedulerJson));
        }
        if (dbitfESchedulerRepeatType == DbitfESchedulerRepeatType.MONTHLY_SPECIFIC) {
            Validate.notNull(schedulerJson.getDayInMonth(), "dayInMonth");
            Validate.notNull(schedulerJson.getMonthEvery(), "monthEvery");
            // Accepts 1 through 31, or exactly -1. For example, 0 and 32 are rejected with an
            // invalid-value error, and -1 passes.
            if ((schedulerJson.getDayInMonth() < 1 || schedulerJson.getDayInMonth() > 31) && schedulerJson.getDayInMonth() != -1) {
                throw AxisErrorException.reportInvalidValue("dayInMonth","Allowed values are 1-31 or -1");
            }
            sched.setMonthlydayinmonth(schedulerJson.getDayInMonth());
            sched.setMonthlyrecure(schedulerJson.getMonthEvery());
        }
        if (dbitfESchedulerRepeatType == DbitfESchedulerRepeatType.MONTHLY_WEEKDAY) {
            Validate.notNull(schedulerJson.getMonthlyWeekInMonth(), "monthlyWeekInMonth");
            Validate.notNull(schedulerJson.getMonthEvery(), "monthEvery");
            Validate.notNull(schedulerJson.getDayInWeek(), "dayInWeek");
            // Week-in-month and day-in-week are stored as their enum codes, not ordinals.
            sched.setMonthlyweekinmonth(schedulerJson.getMonthlyWeekInMonth().getCode());
            sched.setMonthlyrecure(schedulerJson.getMonthEvery());
            sched.setMonthlydaymask(schedulerJson.getDayInWeek().getCode());
        }
        if (dbitfESchedulerRepeatType == DbitfESchedulerRepeatType.YEARLY_SPECIFIC) {
            Validate.notNull(schedulerJson.getYearEvery(), "yearEvery");
            Validate.notNull(schedulerJson.getDayInMonth(), "dayInMonth");
            Validate.notNull(schedulerJson.getMonth(), "month");
            sched.setYearlyrecure(schedulerJson.getYearEvery());
            sched.setYearlydayofmonth(schedulerJson.getDayInMonth());
            sched.setYearlymonth(schedulerJson.getMonth().getCode());
        }
        if (dbitfESchedulerRepeatType == DbitfESchedulerRepeatType.YEARLY_WEEKDAY) {
            Validate.notNull(schedulerJson.getYearEvery(), "yearEvery");
            Validate.notNull(schedulerJson.getYearlyWeekInMonth(), "yearlyWeekInMonth");
            Validate.notNull(schedulerJson.getDayInWeek(), "dayInWeek");
            Validate.notNull(schedulerJson.getMonth(), "month");
            sched.setYearlyrecure(schedulerJson.getYearEvery());
            sched.setYearlyweekinmonth(schedulerJson.getYearlyWeekInMonth().getCode());
            sched.setYearlydaymask(schedulerJson.getDayInWeek().getCode());
            sched.setYearlymonth(schedulerJson.getMonth().getCode());
        }

        // The opening-hours row is looked up through the private leader site's prop. If none
        // exists, openinghoursid keeps its previous value, which is null for a new scheduler.
        if (schedulerJson.getTimeSchedulingType() == TimeSchedulingEnum.RELATIVE_TO_OPENING_HOUR) {
            AamSite privateLeaderSite = aamSiteDao.getPrivateLeaderSite();
            Optional<DbItfOpeningHours> hoursOpt = dbItfOpeningHoursDao.getForProp(privateLeaderSite.getAamProp().getId());
            if (hoursOpt.isPresent()) {
                DbItfOpeningHours dbItfOpeningHours = hoursOpt.get();
                sched.setOpeninghoursid(dbItfOpeningHours.getId());
            }
        }
        // Must run before the steps below, because each of them keys on sched.getId(), which a new
        // scheduler only gets once saved.
        dbItfSchedulersDao.save(sched);
        persistColor(schedulerJson.getColorId(), sched.getId());

        // The scheduler-event row shares the scheduler's id. A new row starts at step -1 in
        // AUTO_RESET mode and copies the scheduler's type and extid. An existing row keeps its
        // stored object type and id.
        AamSchedEvent aamSchedEvent = aamSchedEventDao.get(sched.getId());
        if (aamSchedEvent == null) {
            aamSchedEvent = new AamSchedEvent();
            aamSchedEvent.setId(sched.getId());
            aamSchedEvent.setStep(-1);
            aamSchedEvent.setObjecttype(sched.getType());
            aamSchedEvent.setObjectid(sched.getExtid());
            aamSchedEvent.setMode(NetspkEAamSchedMode.AUTO_RESET.getCode());
        }

        // A null autostart leaves the mode untouched. For a new row that means AUTO_RESET; an
        // updated row keeps its stored mode.
        if (schedulerJson.getAutostart() != null) {
            Integer mode = Boolean.TRUE.equals(schedulerJson.getAutostart()) ? NetspkEAamSchedMode.AUTO_RESET.getCode() : NetspkEAamSchedMode.MANUAL_RESET.getCode();
            aamSchedEvent.setMode(mode);
        }

        // Queueable schedulers join the default session queue. Otherwise the queue link is
        // cleared, which also removes one set earlier.
        if (schedulerJson.isQueueable()) {
            AamSessionQueue queue = aamSessionQueueDao.getDefaultQueue();
            aamSchedEvent.setQueueid(queue.getId());
        } else {
            aamSchedEvent.setQueueid(null);
        }

        aamSchedEventDao.save(aamSchedEvent);

        // Time rows are fully replaced, not merged.
        persistTimes(schedulerJson, sched.getId());

        // The priority step runs only for single-source schedulers, only on create, and only when
        // the request names a priority group. The source must also be used by fewer than two
        // schedulers; this one is already saved, so in practice it must be the source's first. The
        // source is first reset to the LOW lower boundary, then zoneService places it in the
        // requested group by its device category type.
        if (sched.getType().equals(DbitfESchedulerType.AAM_PROP_SOURCE.getCode())) {
            List<DbItfSchedulers> schedulers = dbItfSchedulersDao.loadByPropSourceId(sched.getExtid());
            SourcePriorityGroup sourcePriority = schedulerJson.getSources().get(0).getPriorityGroup();
            if (prioritySetting == PrioritySetting.ALLOWED && schedulers.size() < 2 && sourcePriority != null) {
                AamPropSource aamPropSource = aamPropSources.get(0);
                aamPropSource.setPriority(SourcePriorityGroup.LOW.lowerBoundary());
                aamPropSourceDao.saveAamPropSource(aamPropSource);
                AamDevSource aamDevSource = aamDevSourceDao.getAamDevSource(aamPropSource.getSourceid());
                zoneService.setPriorityGroup(aamPropSource.getId(), sourcePriority, aamDevSource.getAamCategory().getTypeEnum());
            }
        }
    }

    /**
     * For a new scheduler, each source given as a library item instead of a source id is checked
     * on disk. The path is the library root plus the separator plus the item path. The file must
     * exist, pass the permission check and give up a byte. Failure is reported as 404 with the
     * item id and the built path. A given zone id must name a CONTENT zone, else 422.
     */
    private void validateMandatoryFields(SchedulerJson schedulerJson) {
        if (schedulerJson.getId() == null) {
            schedulerJson.getSources().forEach(sourceJson -> {
                if (sourceJson.getSourceId() == null) {
                    if (sourceJson.getLibraryItem() != null && sourceJson.getLibraryItem().getId() != null) {
                        // pouzijem server side cteni, zda soubor existuje
                        AamLibraryItem itemToTest = aamLibraryItemDao.findItemWithLibraryById(sourceJson.getLibraryItem().getId());
                        String path = itemToTest.getAamLibrary().getRootpath();
                        path = path + File.separator + itemToTest.getPath();
                        File fileToTest = new File(path);
                        if (!fileToTest.exists() || !fileToTest.canRead() || !canRead(fileToTest)) {
                            throw new AxisErrorException(prepareAxisErrorResponse(SchedulerExceptionCodes.AXIS_AAM_LIBRARY_ITEM_MISSING, NOT_FOUND.value(), sourceJson.getLibraryItem().getId(), path));
                        }
                    }
                }
            });
        }
        if (schedulerJson.getZoneId() != null) {
            int zoneId = schedulerJson.getZoneId();
            // najdu v tabulce aamZone
            AamZone aamZone = aamZoneDao.getAamZone(zoneId, NetspkEAamZoneType.CONTENT);
            if (aamZone == null) {
                throw new AxisErrorException(prepareAxisErrorResponse(SchedulerExceptionCodes.AXIS_AAM_MUST_BE_CONTENT, UNPROCESSABLE_ENTITY.value()));
            }
        }
    }

    /**
     * Rejects a start date earlier than the lower bound `now`, or one after year 2099, with 422.
     * For example, with `now` on the 10th, a start on the 9th fails and a start on the 10th
     * passes.
     */
    private void validateStartDate(LocalDate startDate, LocalDate now){
        if(startDate.getYear() > 2099 || startDate.isBefore(now)){
            throw new AxisErrorException(prepareAxisErrorResponse(SchedulerExceptionCodes.AXIS_AAM_INVALID_START_DATE, HttpStatus.UNPROCESSABLE_ENTITY.value()));
        }
    }

    /**
     * Opens the file and reads one byte. An empty file returns -1 without an exception and still
     * counts as readable. Any IOException on open or read yields false.
     */
    private boolean canRead(File fileToTest) {
        try{
            try(FileInputStream fileInputStream = new FileInputStream(fileToTest)) {
                fileInputStream.read();
            }
            return true;
        }catch (IOException e){
            return false;
        }
    }

    /**
     * Keeps one SCHEDULER-type colour map per scheduler id. An existing map is updated in place;
     * otherwise a new one is created.
     */
    private void persistColor(Integer colorId, Integer schedulerId) {
        aamColourDao.getColor(colorId);

        Optional<AamColourMap> aamColourMapOpt = aamColourMapDao.getSchedulerColorMap(schedulerId);
        AamColourMap colorMap = aamColourMapOpt.orElseGet(() -> {
            AamColourMap aamColourMap = new AamColourMap();
            aamColourMap.setObjectid(schedulerId);
            aamColourMap.setType(NetspkEAamColouringType.SCHEDULER.getCode());
            return aamColourMap;
        });

        colorMap.setColourid(colorId);
        aamColourMapDao.save(colorMap);
    }

    /**
     * Flow: zone id is required, the request is validated, and the start may not be before today.
     * Source ids are then resolved, and the zone is given a prop if it lacks one. The prop sources
     * are resolved next, everything is persisted, and the scheduler is read back. On SaveException
     * the whole method is retried with the configured attempt count and delay.
     */
    @Override
    @Retryable(value = {SaveException.class}, 
            maxAttemptsExpression = "${spring.datasource.retry.maxattempts}", 
            backoff = @Backoff(delayExpression = "${spring.datasource.retry.delayms}"),
            listeners = "retryLogger")
    public SchedulerJson createScheduler(SchedulerJson schedulerJson) {

        Validate.notNull(schedulerJson.getZoneId(),"zoneId");

        validateMandatoryFields(schedulerJson);
        validateStartDate(schedulerJson.getStartOn(), LocalDate.now());

        AamZone aamZone = aamZoneDao.getAamZone(schedulerJson.getZoneId());

        // Writes the resolved id back into the request, so later steps see an id for every source.
        // A source without an id must carry a library item, because createSrcIfNotExists reads its
        // id.
        schedulerJson.getSources().forEach(schedulerSourceJson -> {
            Integer sourceId;
            if (schedulerSourceJson.getSourceId() != null) {
                sourceId = schedulerSourceJson.getSourceId();
            } else {
                sourceId = createSrcIfNotExists(schedulerSourceJson, aamZone, schedulerJson.getCategory());
            }
            schedulerSourceJson.setSourceId(sourceId);
        });

        // Must run before the prop sources are resolved, because createAamPropSource takes
        // aamZone.getAamProp().getId().
        if (aamZone.getAamProp() == null) {
            aamZone.setAamProp(new AamProp());
            aamZoneDao.save(aamZone);
            PropCategoryUtil.createAndSaveProp(aamZone, aamPropDao, aamPropCategoryDao, aamCategoryDao);
        }

        List<AamPropSource> aamPropSources = new ArrayList<>();
        schedulerJson.getSources().forEach(schedulerSourceJson -> {
            Integer sourceId = schedulerSourceJson.getSourceId();
            // A prop source already linking this zone and source is reused. Otherwise one is
            // created with a priority drawn from the requested group.
            AamPropSource aamPropSource = aamPropSourceDao.findByZoneAndSource(aamZone.getId(), sourceId)
                    .orElseGet(() -> createAamPropSource(aamZone.getAamProp().getId(), sourceId,
                            schedulerSourceJson.getPriorityGroup(), schedulerJson.getCategory()));
            aamPropSources.add(aamPropSource);
        });

        DbItfSchedulers sched = new DbItfSchedulers();
        persistScheduler(schedulerJson, sched, aamPropSources, PrioritySetting.ALLOWED);

        // Returns the stored state mapped back to JSON, not the request object.
        return getScheduler(sched.getId());
    }

    /**
     * Concatenates the lists in order and drops later entries whose id is already present. For
     * example, [[1,2],[2,3]] gives [1,2,3]. Each check scans the result so far, so cost grows with
     * the square of the total.
     */
    private List<AamDevSource> flatten(List<List<AamDevSource>> devSourceLists) {
        List<AamDevSource> result = new ArrayList<>();
        for (List<AamDevSource> devSourceList : devSourceLists) {
            for (AamDevSource aamDevSource : devSourceList) {
                if (result.stream().filter( item ->item.getId().intValue() == aamDevSource.getId().intValue() ).findFirst().isEmpty()) {
                    result.add(aamDevSource);
                }
            }
        }
        return result;
    }

    /**
     * The start-date lower bound is the earlier of the stored start and today. An already-running
     * scheduler can therefore keep its past start date. For example, with a stored start three
     * days ago, that same date passes, while five days ago fails.
     */
    @Override
    @Retryable(value = {SaveException.class}, 
            maxAttemptsExpression = "${spring.datasource.retry.maxattempts}", 
            backoff = @Backoff(delayExpression = "${spring.datasource.retry.delayms}"),
            listeners = "retryLogger")
    public void updateScheduler(int schedulerId, SchedulerJson schedulerJson) {
        DbItfSchedulers sched = dbItfSchedulersDao.load(schedulerId);

        LocalDate date = sched.getStartdate().toLocalDate().isBefore(LocalDate.now()) ? sched.getStartdate().toLocalDate() : LocalDate.now();
        validateStartDate(schedulerJson.getStartOn(), date);

        List<AamPropSource> aamPropSources = new ArrayList<>();
        // In the prop-set branch, each requested source is looked up in the prop's zone by its
        // sourceId. Library-item-only sources are not turned into new sources here.
        if (sched.getType().equals(DbitfESchedulerType.AAM_PROP_SET.getCode())) {
            AamPropSet aamPropSet = aamPropSetDao.get(sched.getExtid());
            AamProp aamProp = aamPropDao.loadPropById(aamPropSet.getPropid());
            schedulerJson.getSources().forEach(source -> {
                AamPropSource setPropSource = aamPropSourceDao.findByZoneAndSource(aamProp.getObjectid(), source.getSourceId())
                        .orElseGet(() -> createAamPropSource(aamProp.getId(), source.getSourceId(),
                                source.getPriorityGroup(), schedulerJson.getCategory()));
                aamPropSources.add(setPropSource);
            });
        } else {
            // In the single-source branch, the stored source id is compared with the request's
            // first source.
            AamPropSource aamPropSource = aamPropSourceDao.loadPropSource(sched.getExtid());
            AamProp aamProp = aamPropDao.loadPropById(aamPropSource.getPropid());
            int originSrcId = aamPropSource.getSourceid();
            SchedulerSourceJson schedulerSourceJson = schedulerJson.getSources().get(0);

            // A missing or different source id deletes the stored scheduler through the DAO. The
            // in-memory entity is flagged not started and is saved again by persistScheduler.
            if (schedulerSourceJson.getSourceId() == null || !schedulerSourceJson.getSourceId().equals(originSrcId)) {
                dbItfSchedulersDao.delete(schedulerId);
                sched.setStarted(false);

                // Stays 0 when the request has neither a source id nor a library item id. The
                // prop-source lookup then runs with 0.
                int sourceId = 0;
                if (schedulerSourceJson.getSourceId() != null) {
                    sourceId = schedulerSourceJson.getSourceId();
                }

                // The prop's objectid is used as the zone id, the same value findByZoneAndSource
                // takes just below.
                AamZone aamZone = aamZoneDao.getAamZone(aamProp.getObjectid());

                if (schedulerSourceJson.getLibraryItem() != null && schedulerSourceJson.getLibraryItem().getId() != null) {
                    sourceId = createSrcIfNotExists(schedulerSourceJson, aamZone, schedulerJson.getCategory());
                }

                int finalSourceId = sourceId;
                aamPropSource = aamPropSourceDao.findByZoneAndSource(aamProp.getObjectid(), finalSourceId)
                        .orElseGet(() -> createAamPropSource(aamProp.getId(), finalSourceId,
                                schedulerSourceJson.getPriorityGroup(), schedulerJson.getCategory()));
            }
            aamPropSources.add(aamPropSource);
        }
        persistScheduler(schedulerJson, sched, aamPropSources, PrioritySetting.NOT_ALLOWED);
    }

    /**
     * A missing group defaults to LOW. The row is saved immediately so its id is available to the
     * scheduler or set that points at it.
     */
    private AamPropSource createAamPropSource(Integer propId, Integer sourceId,
                                              SourcePriorityGroup sourcePriorityGroup, NetspkEAamSourceCategory category) {
        SourcePriorityGroup priorityGroup = sourcePriorityGroup != null ? sourcePriorityGroup : SourcePriorityGroup.LOW;

        AamPropSource aamPropSourceTemp = new AamPropSource();
        aamPropSourceTemp.setPropid(propId);
        aamPropSourceTemp.setSourceid(sourceId);
        aamPropSourceTemp.setPriority(sourcePriorityGroupService.newPriority(priorityGroup, category));
        aamPropSourceDao.saveAamPropSource(aamPropSourceTemp);
        return aamPropSourceTemp;
    }

    @Override
    public SchedulerJson getScheduler(int schedulerId) {
        // Loading the scheduler and mapping it, with its linked rows, to JSON are done in separate
        // steps.
        DbItfSchedulers dbItfScheduler = dbItfSchedulersDao.load(schedulerId);
        return SchedulerServiceUtils.transformToJson(dbItfScheduler, aamPropSourceDao, aamPropDao, aamSchedEventDao, aamDevSourceDao,
                aamPlaylistItemDao, aamLibraryItemDao, aamColourMapDao, dbItfSchedulerTimesDao, dbItfSchedulerCalendarDao, aamColourDao, aamPropSetDao);
    }

    /**
     * Adds the code of each day whose flag is exactly TRUE; null and false add nothing. For
     * example, Monday and Wednesday give MONDAY's code plus WEDNESDAY's. No flag gives 0. Each day
     * is added at most once.
     */
    private static int toDayMask(SchedulerJson schedulerJson) {
        int mask = 0;
        if (TRUE.equals(schedulerJson.getOnMon())) {
            mask = mask + DbitfESchedulerDay.MONDAY.getCode();
        }
        if (TRUE.equals(schedulerJson.getOnTue())) {
            mask = mask + DbitfESchedulerDay.TUESDAY.getCode();
        }
        if (TRUE.equals(schedulerJson.getOnWed())) {
            mask = mask + DbitfESchedulerDay.WEDNESDAY.getCode();
        }
        if (TRUE.equals(schedulerJson.getOnThu())) {
            mask = mask + DbitfESchedulerDay.THURSDAY.getCode();
        }
        if (TRUE.equals(schedulerJson.getOnFri())) {
            mask = mask + DbitfESchedulerDay.FRIDAY.getCode();
        }
        if (TRUE.equals(schedulerJson.getOnSat())) {
            mask = mask + DbitfESchedulerDay.SATURDAY.getCode();
        }
        if (TRUE.equals(schedulerJson.getOnSun())) {
            mask = mask + DbitfESchedulerDay.SUNDAY.getCode();
        }
        if (TRUE.equals(schedulerJson.getOnHol())) {
            mask = mask + DbitfESchedulerDay.HOLIDAY.getCode();
        }

        return mask;
    }

    private void persistTimes(SchedulerJson schedulerJson, Integer schedId) {
        // Deletes first, so a changed time list never leaves rows from the previous version.
        dbItfSchedulerTimesDao.deleteBySchedulerId(schedId);
        if (schedulerJson.getTimeSchedulingType() == TimeSchedulingEnum.RELATIVE_TO_OPENING_HOUR) {
            List<RelativeOpenTimeJson> relativeTimes = schedulerJson.getRelativeTimes();
            for (RelativeOpenTimeJson relativeOpenTimeJson : relativeTimes) {
                DbItfSchedulerTimes schedTime = new DbItfSchedulerTimes();

                schedTime.setRelativestartoffset(relativeOpenTimeJson.getRelativeStartOffset());
                // CLOSING maps to relative-from-end. OPENING, and also a null startRelativeTo, map
                // to relative-from-start.
                schedTime.setTimeschedstarttype(relativeOpenTimeJson.getStartRelativeTo() == RelativeToType.CLOSING ? DbitfESchedulerTimeSched.RELATIVE_FROM_END.getCode() : DbitfESchedulerTimeSched.RELATIVE_FROM_START.getCode());

                schedTime.setRelativeendoffset(relativeOpenTimeJson.getRelativeEndOffset());
                // Without an end reference, the end is stored as SPECIFIC_TIME with length 0. The
                // end offset is still written as given.
                if (relativeOpenTimeJson.getEndRelativeTo() == null) {
                    schedTime.setTimeschedendtype(DbitfESchedulerTimeSched.SPECIFIC_TIME.getCode());
                    schedTime.setLength(0);
                } else {
                    schedTime.setTimeschedendtype(relativeOpenTimeJson.getEndRelativeTo() == RelativeToType.CLOSING ? DbitfESchedulerTimeSched.RELATIVE_FROM_END.getCode() : DbitfESchedulerTimeSched.RELATIVE_FROM_START.getCode());
                }

                schedTime.setSchedulerid(schedId);

                dbItfSchedulerTimesDao.save(schedTime);
            }

        } else if (schedulerJson.getTimeSchedulingType() == TimeSchedulingEnum.SPECIFIC_TIME) {
            List<SpecificTimeJson> specificTimes = schedulerJson.getSpecificTimes();
            for (SpecificTimeJson specificTimeJson : specificTimes) {
                DbItfSchedulerTimes schedTime = new DbItfSchedulerTimes();
                // Only hour and minute are kept, so seconds in the start time are dropped.
                schedTime.setTimehourstart(specificTimeJson.getStartTime().getHour());
                schedTime.setTimeminstart(specificTimeJson.getStartTime().getMinute());
                if (specificTimeJson.getEndTime() != null) {
                    // Length is the whole minutes from start to end on the same day. For example,
                    // 08:00 to 09:30 gives 90, and 22:00 to 01:00 gives -1260. Without an end time
                    // the length is left unset.
                    long minutes = specificTimeJson.getStartTime().until(specificTimeJson.getEndTime(), ChronoUnit.MINUTES);
                    schedTime.setLength((int) minutes);
                }

                schedTime.setSchedulerid(schedId);

                dbItfSchedulerTimesDao.save(schedTime);
            }
        }
    }

    /**
     * NONE and WEEK map directly. DAY, MONTH and YEAR each need their sub-type, or an
     * invalid-value error names the sub-type field. A null or unknown repeatType reaches the final
     * throw.
     */
    private static DbitfESchedulerRepeatType getDbitfESchedulerRepeatType(SchedulerJson schedulerJson) {
        if (schedulerJson.getRepeatType() == RecureEveryEnum.NONE) {
            return DbitfESchedulerRepeatType.NONE;
        }
        if (schedulerJson.getRepeatType() == RecureEveryEnum.DAY) {
            if (schedulerJson.getDailyRecurrencesType() == DailyRecurrencesEnum.DAYS) {
                return DbitfESchedulerRepeatType.DAILY_EVERY_X_DAY;
            } else if (schedulerJson.getDailyRecurrencesType() == DailyRecurrencesEnum.WORKING_DAYS) {
                return DbitfESchedulerRepeatType.DAILY_WORKING_DAYS;
            } else {
                throw AxisErrorException.reportInvalidValue("dailyRecurrencesType", "Invalid value of dailyRecurrencesType for DAY");
            }
        }
        if (schedulerJson.getRepeatType() == RecureEveryEnum.WEEK) {
            return DbitfESchedulerRepeatType.WEEKLY;
        }
        if (schedulerJson.getRepeatType() == RecureEveryEnum.MONTH) {
            if (schedulerJson.getMonthlyRecurrenceType() == MonthlyRecurrenceEnum.SPECIFIC_DAY_IN_MONTH) {
                return DbitfESchedulerRepeatType.MONTHLY_SPECIFIC;
            } else if (schedulerJson.getMonthlyRecurrenceType() == MonthlyRecurrenceEnum.WEEKDAY_IN_MONTH) {
                return DbitfESchedulerRepeatType.MONTHLY_WEEKDAY;
            } else {
                throw AxisErrorException.reportInvalidValue("monthlyRecurrenceType","Invalid value of monthlyRecurrenceType for MONTH");
            }
        }
        if (schedulerJson.getRepeatType() == RecureEveryEnum.YEAR) {
            if (schedulerJson.getYearlyRecurrenceType() == YearlyRecurrenceEnum.SPECIFIC_DAY_IN_MONTH) {
                return DbitfESchedulerRepeatType.YEARLY_SPECIFIC;
            } else if (schedulerJson.getYearlyRecurrenceType() == YearlyRecurrenceEnum.WEEKDAY_IN_MONTH) {
                return DbitfESchedulerRepeatType.YEARLY_WEEKDAY;
            } else {
                throw AxisErrorException.reportInvalidValue("yearlyRecurrenceType","Invalid value of yearlyRecurrenceType for YEAR");
            }
        }

        throw AxisErrorException.reportInvalidValue("repeatType", "Invalid repeatType");
    }

    /**
     * Missing bounds default to one week before and one week after now.
     */
    @Override
    public UnpagedCollectionWrapper<EventJson> getEvents(Integer zoneId, Integer sourceId, LocalDateTime from, LocalDateTime to, boolean toExcluding, boolean fromExcluding, NetspkEAamSourceCategory category) {
        if (from == null) {
            from = LocalDateTime.now().plusWeeks(-1);
        }
        if (to == null) {
            to = LocalDateTime.now().plusWeeks(1);
        }
        // The final argument is passed as null, so that filter is not applied by this caller.
        List<DbItfSchedulerCalendar> calendars = dbItfSchedulerCalendarDao.selectEvents(zoneId, sourceId, from, to, toExcluding, fromExcluding, category, null);
        List<EventJson> events = calendars.stream()
                .map(SchedulerServiceUtils::eventsToJson)
                .toList();
        for(EventJson event : events) {
            // An event counts as single when its scheduler's repeat type code is 0 and the
            // scheduler has exactly one time row. Each event costs two lookups, even when several
            // events share a scheduler.
            event.setSingleEvent(dbItfSchedulersDao.load(event.getSchedulerId()).getRepeattype() == 0 && dbItfSchedulerTimesDao.loadBySchedId(event.getSchedulerId()).size() == 1);
        }

        // Library items are attached first and colours second. A colour failure throws after the
        // library lookups have already run.
        attachLibItemAndDurationIdForPlayfiles(events, calendars);
        attachColors(events);
        return new UnpagedCollectionWrapper<>(events);
    }

    /**
     * Pairs each event with its calendar row by id. An event with no matching row gets no library
     * item.
     */
    private void attachLibItemAndDurationIdForPlayfiles(List<EventJson> events, List<DbItfSchedulerCalendar> calendars) {
        for (EventJson event : events) {
            DbItfSchedulerCalendar calendar = calendars.stream()
                    .filter(calendarCandidate -> Objects.equals(calendarCandidate.getId(), event.getId()))
                    .findFirst()
                    .orElse(null);
            if (calendar != null) {
                attachLibItemIdAndDurationForPlayfile(calendar, event);
            }
        }
    }

    /**
     * For a single-source scheduler, the library item goes on the event's first source, so the
     * event JSON must have at least one source. For a prop set, each set entry is matched to the
     * event source with the same device source id, and unmatched entries are skipped.
     */
    private void attachLibItemIdAndDurationForPlayfile(DbItfSchedulerCalendar event, EventJson eventJson) {
        if(event.getScheduler().getAamPropSource() != null) {
            AamDevSource aamDevSource = event.getScheduler().getAamPropSource().getSource();
            LibraryItemJson libraryItemJson = prepareLibraryItemJson(aamDevSource);
            eventJson.getSources().get(0).setLibraryItem(libraryItemJson);
        } else {
            // taky pro vsechny zdroje v setu
            event.getScheduler().getAamPropSet().getPropSetSources().forEach(aamPropSetSource -> {
                AamDevSource setDevSource = aamPropSetSource.getAamPropSource().getSource();
                LibraryItemJson setLibraryItemJson = prepareLibraryItemJson(setDevSource);
                Optional<EventSourceJson> sourceJsonOpt = eventJson.getSources().stream()
                        .filter(eventSourceJson -> eventSourceJson.getSourceId().equals(aamPropSetSource.getAamPropSource().getSourceid()))
                        .findFirst();
                sourceJsonOpt.ifPresent(eventSourceJson -> eventSourceJson.setLibraryItem(setLibraryItemJson));
            });
        }

    }

    /**
     * Returns null unless the source is a PLAYFILE with a playlist id and a non-empty playlist. A
     * playlist with more than one item fails with status 503 and the playlist id. If the library
     * item row is missing, only the file id is filled in.
     */
    private LibraryItemJson prepareLibraryItemJson(AamDevSource aamDevSource) {
        LibraryItemJson libraryItemJson = null;
        if (aamDevSource.getTypeEnum() == NetspkEAamSourceType.PLAYFILE) {
            if (aamDevSource.getPropid() != null) {
                List<AamPlaylistItem> items = aamPlaylistItemDao.getPlaylistItems(aamDevSource.getPropid());
                if (items != null && !items.isEmpty()) {
                    if (items.size() != 1) {
                        throw new AxisErrorException(prepareAxisErrorResponse(SchedulerExceptionCodes.AXIS_AAM_MORE_THAN_ONE_ITEM, 503, aamDevSource.getPropid()));
                    }
                    AamPlaylistItem playlistItem = items.get(0);
                    libraryItemJson = new LibraryItemJson();
                    libraryItemJson.setId(playlistItem.getFileid());
                    AamLibraryItem libItem = aamLibraryItemDao.findById(playlistItem.getFileid());
                    if (libItem != null) {
                        libraryItemJson.setTitle(libItem.getTitle());
                        libraryItemJson.setPath(libItem.getPath());
                        libraryItemJson.setLibraryId(libItem.getLibraryid());
                        libraryItemJson.setArtist(libItem.getArtist());
                        libraryItemJson.setAlbum(libItem.getAlbum());
                        libraryItemJson.setDuration(libItem.getDuration() == null ? null : libItem.getDuration().doubleValue());
                    }
                }
            }
        }
        return libraryItemJson;
    }

    /**
     * The request is mapped to a calendar, and any field it leaves null is taken from the stored
     * row. The new colour comes from the request. The old colour is the calendar's own map,
     * falling back to the scheduler's.
     */
    @Override
    @Transactional(isolation = Isolation.REPEATABLE_READ)
    @Retryable(value = {SaveException.class}, 
            maxAttemptsExpression = "${spring.datasource.retry.maxattempts}", 
            backoff = @Backoff(delayExpression = "${spring.datasource.retry.delayms}"),
            listeners = "retryLogger")
    public void updateEvent(int eventId, EventJson eventJson) {
        eventJson.setId(eventId);
        DbItfSchedulerCalendar newCalendar = jsonToEvent.apply(eventJson);
        DbItfSchedulerCalendar oldCalendar = dbItfSchedulerCalendarDao.getById(eventId);

        fillEmpty(newCalendar, oldCalendar);

        Integer newColourId = eventJson.getColorId();
        Integer oldColourId = getEffectiveColourId(eventId, oldCalendar.getSchedulerid());

        DbItfSchedulers scheduler = dbItfSchedulersDao.load(newCalendar.getSchedulerid());

        // The old event is already an exception. The code looks for non-exception, soft-deleted
        // occurrences of the same scheduler that match the edited values in start, length, name
        // and colour. If one is found, the exception has returned to the regular form and is
        // removed.
        if (Boolean.TRUE.equals(oldCalendar.getException())) {
            List<DbItfSchedulerCalendar> similarCalendars = dbItfSchedulerCalendarDao.getSimilarCalendars(newCalendar, newColourId);
            similarCalendars = similarCalendars.stream().filter(similarCalendar -> isSameForExceptionDeletion(newCalendar
                    , newColourId, similarCalendar, getEffectiveColourId(similarCalendar), scheduler.getName())
            ).filter(similarCalendar -> !similarCalendar.getException()).filter(DbItfSchedulerCalendarBase::getDeleted).toList();

            if (!similarCalendars.isEmpty()) {
                // The exception row and its calendar colour map are deleted, and the first match
                // is undeleted. A missing colour map is ignored. Extra matches are only logged.
                dbItfSchedulerCalendarDao.delete(eventId);
                AamColourMap aamColourMap = null;
                try {
                    aamColourMap = aamColourMapDao.getCalendarColorMap(eventId);
                } catch (NoRecordException ignored) {}
                if (aamColourMap != null) {
                    aamColourMapDao.delete(aamColourMap.getId());
                }
                if (similarCalendars.size() > 1) {
                    log.warn("found multiple similar calndars of ids: "+ similarCalendars.stream().map(calendar->calendar.getId().toString()).collect(Collectors.joining(", ")));
                }
                similarCalendars.get(0).setDeleted(false);
                dbItfSchedulerCalendarDao.update(similarCalendars.get(0));
            } else {
                // No regular occurrence matches, so the exception row is updated in place and its
                // colour map is updated or created.
                dbItfSchedulerCalendarDao.update(newCalendar);
                processColorsUpdate(eventJson, newCalendar);
            }
        } else if (!isSameForExceptionDeletion(newCalendar, newColourId, oldCalendar, oldColourId, scheduler.getName())) {
            // The edited event becomes a new row: it is inserted with exception false, then
            // updated to true. It gets its own CALENDAR colour map, and the original row is
            // soft-deleted so a later revert can restore it.
            newCalendar.setId(null);
            newCalendar.setException(false);
            dbItfSchedulerCalendarDao.create(newCalendar);
            newCalendar.setException(true);
            dbItfSchedulerCalendarDao.update(newCalendar);

            AamColourMap colourMap = new AamColourMap();
            colourMap.setColourid(newColourId);
            colourMap.setObjectid(newCalendar.getId());
            colourMap.setType(NetspkEAamColouringType.CALENDAR.getCode());
            colourMap.setObjecttype(-1);
            aamColourMapDao.save(colourMap);

            oldCalendar.setDeleted(true);
            dbItfSchedulerCalendarDao.update(oldCalendar);
        }
    }

    /**
     * The calendar's own colour map wins over its scheduler's. Having neither is reported as a 500
     * error with the calendar id.
     */
    private Integer getEffectiveColourId(DbItfSchedulerCalendar calendar) {
        if (calendar.getColourMap() != null) {
            return calendar.getColourMap().getColourid();
        } else if (calendar.getScheduler() != null && calendar.getScheduler().getColourMap() != null) {
            return calendar.getScheduler().getColourMap().getColourid();
        } else {
            throw new AxisErrorException(prepareAxisErrorResponse(SchedulerExceptionCodes.AXIS_AAM_CALENDAR_NO_COLOUR, 500, calendar.getId()));
        }
    }

    /**
     * Id-based variant of the same rule. A NoRecordException for the calendar map means there is
     * no calendar colour; a missing scheduler map fails with 500.
     */
    private Integer getEffectiveColourId(int eventId, int schedulerId) {
        AamColourMap optCalendarMap = null;
        try {
            optCalendarMap = aamColourMapDao.getCalendarColorMap(eventId);
        } catch (NoRecordException ignored) {}
        if (optCalendarMap != null) {
            return optCalendarMap.getColourid();
        } else {
            Optional<AamColourMap> optSchedulerMap = aamColourMapDao.getSchedulerColorMap(schedulerId);
            if (optSchedulerMap.isPresent()) {
                return optSchedulerMap.get().getColourid();
            } else {
                throw new AxisErrorException(prepareAxisErrorResponse(SchedulerExceptionCodes.AXIS_AAM_CALENDAR_SCHED_NO_COLOUR, 500, eventId, schedulerId));
            }
        }
    }

    /**
     * A null colour in the request leaves colours unchanged. Otherwise the calendar's map is
     * updated, or a CALENDAR map is created keyed by the event id from the JSON.
     */
    private void processColorsUpdate(EventJson eventJson, DbItfSchedulerCalendar calendar) {
        Integer newColourId = eventJson.getColorId();
        if (newColourId == null) {
            return;
        }
        AamColourMap oldCalendarColourMap = null;
        try {
            oldCalendarColourMap = aamColourMapDao.getCalendarColorMap(calendar.getId());
        } catch (NoRecordException ignored) {}

        Integer oldCalendarColourId = null;
        if (oldCalendarColourMap != null) {
            oldCalendarColourId = oldCalendarColourMap.getColourid();
        }

        if (oldCalendarColourId != null) {
            oldCalendarColourMap.setColourid(eventJson.getColorId());
            aamColourMapDao.save(oldCalendarColourMap);
        } else {
            AamColourMap colourMap = new AamColourMap();
            colourMap.setColourid(eventJson.getColorId());
            colourMap.setObjecttype(-1);
            colourMap.setObjectid(eventJson.getId());
            colourMap.setType(NetspkEAamColouringType.CALENDAR.getCode());
            aamColourMapDao.save(colourMap);
        }
    }

    /**
     * Compares colour first, then start time, length and name. A null name stands for
     * schedulerName, so a null name and one equal to the scheduler's name count as the same. For
     * example, null versus "Morning" with scheduler "Morning" matches. Calendars of different
     * schedulers raise UnsupportedOperationException.
     */
    private boolean isSameForExceptionDeletion(DbItfSchedulerCalendar calendar1, int colourId1, DbItfSchedulerCalendar calendar2, int colourId2, String schedulerName) {
        if (colourId1 != colourId2) {
            return false;
        }
        if (!Objects.equals(calendar1.getSchedulerid(), calendar2.getSchedulerid())) {
            throw new UnsupportedOperationException("Only events of the same scheduler can be compared in this methosd");
        }
        if ((calendar1.getStarttime() == null && (calendar2.getStarttime() != null)) || (calendar1.getStarttime() != null && (calendar2.getStarttime() == null))) {
            return false;
        }
        if (!calendar1.getStarttime().equals(calendar2.getStarttime())) {
            return false;
        }
        if ((calendar1.getLength() == null && (calendar2.getLength() != null)) || (calendar1.getLength() != null && (calendar2.getLength() == null))) {
            return false;
        }
        if (!calendar1.getLength().equals(calendar2.getLength())) {
            return false;
        }
        String calendar1Name = calendar1.getName();
        String calendar2Name = calendar2.getName();
        if (calendar1Name == null) {
            calendar1Name = schedulerName;
        }
        if (calendar2Name == null) {
            calendar2Name = schedulerName;
        }
        if ((calendar1Name != null && (calendar2Name == null)) || (calendar1Name == null) && (calendar2Name != null)) {
            return false;
        }
        if (!calendar1Name.equals(calendar2Name)) {
            return false;
        }
        return true;
    }

    /**
     * Copies the stored values into each field the request left null. Name is not among them, so a
     * request without a name keeps a null name; the comparison above then treats it as the
     * scheduler's name.
     */
    private void fillEmpty(DbItfSchedulerCalendar calendar, DbItfSchedulerCalendar oldCalendar) {
        if (calendar.getScheduler() == null) {
            calendar.setScheduler(oldCalendar.getScheduler());
        }
        if (calendar.getId() == null) {
            calendar.setId(oldCalendar.getId());
        }
        if (calendar.getLength() == null) {
            calendar.setLength(oldCalendar.getLength());
        }
        if (calendar.getStarttime() == null) {
            calendar.setStarttime(oldCalendar.getStarttime());
        }
        if (calendar.getSchedulerid() == null) {
            calendar.setSchedulerid(oldCalendar.getSchedulerid());
        }
        if (calendar.getTimeid() == null) {
            calendar.setTimeid(oldCalendar.getTimeid());
        }
        if (calendar.getDeleted() == null) {
            calendar.setDeleted(oldCalendar.getDeleted());
        }
        if (calendar.getException() == null) {
            calendar.setException(oldCalendar.getException());
        }
    }

    /**
     * Scheduler colour maps are fetched once for the distinct scheduler ids, while calendar maps
     * are looked up per event. An event with neither fails the whole call with 500.
     */
    private void attachColors(List<EventJson> events) {
        Collection<Integer> schedulerIds = events.stream().map(EventJson::getSchedulerId).collect(Collectors.toSet());
        List<AamColourMap> schedulerColorMaps = aamColourMapDao.getSchedulerColorMaps(schedulerIds);
        for (EventJson eventJson : events) {
            AamColourMap calendarColourMap = null;
            try {
                calendarColourMap = aamColourMapDao.getCalendarColorMap(eventJson.getId());
            } catch (NoRecordException ignored) {}
            if (calendarColourMap != null) {
                addColour(eventJson, calendarColourMap);
            } else {
                int schedulerId = eventJson.getSchedulerId();
                Optional<AamColourMap> cmOpt = schedulerColorMaps.stream().filter(m -> m.getObjectid().equals(schedulerId)).findFirst();
                if (cmOpt.isEmpty()) {
                    throw new AxisErrorException(prepareAxisErrorResponse(ServerExceptionCodes.NO_COLOUR_MAP, HttpStatus.INTERNAL_SERVER_ERROR.value(), schedulerId));
                }
                AamColourMap aamColourMap = cmOpt.get();
                addColour(eventJson, aamColourMap);
            }
        }
    }

    /**
     * Requires the colour map's linked colour to be loaded, because its rgb value is converted to
     * a hex string for the event.
     */
    private void addColour(EventJson eventJson, AamColourMap calendarColourMap) {
        eventJson.setColorId(calendarColourMap.getColourid());
        Integer rgb = calendarColourMap.getColor().getRgb();
        String colorHex = SchedulerServiceUtils.rgbToHexString(rgb);
        eventJson.setColorHex(colorHex);
    }

    /**
     * Maps only id, name, start and length. Length is the whole minutes between from and to; for
     * example, 10:00 to 10:45 gives 45. If either bound is null, length stays null and fillEmpty
     * supplies the stored one.
     */
    Function<EventJson, DbItfSchedulerCalendar> jsonToEvent = event -> {
        DbItfSchedulerCalendar result = new DbItfSchedulerCalendar();
        result.setId(event.getId());
        result.setName(event.getName());
        result.setStarttime(event.getFrom());
        if (event.getFrom() != null && event.getTo() != null) {
            result.setLength((int) ChronoUnit.MINUTES.between(event.getFrom(), event.getTo()));
        }
        return result;
    };

    @Override
    @Retryable(value = {SaveException.class}, 
            maxAttemptsExpression = "${spring.datasource.retry.maxattempts}", 
            backoff = @Backoff(delayExpression = "${spring.datasource.retry.delayms}"),
            listeners = "retryLogger")
    public void deleteScheduler(Integer schedulerId) {
        // All removal work is done by the intermediate service, which this method calls on every
        // attempt of its retry.
        schedulerIntermediateService.deleteScheduler(schedulerId);
    }

    @Override
    @Retryable(value = {SaveException.class}, 
            maxAttemptsExpression = "${spring.datasource.retry.maxattempts}", 
            backoff = @Backoff(delayExpression = "${spring.datasource.retry.delayms}"),
            listeners = "retryLogger")
    public void deleteEvent(int eventId) {
        // The soft delete must come before the active-event check, so this event no longer counts
        // as active.
        DbItfSchedulerCalendar calendar = dbItfSchedulerCalendarDao.getById(eventId);
        calendar.setDeleted(true);
        dbItfSchedulerCalendarDao.update(calendar);

        // scheduler bez aktivnich eventu se smaze i se vsemi svymi eventy
        boolean hasActiveEvents = dbItfSchedulersDao.hasActiveEvent(calendar.getSchedulerid());
        // When this was the last active event, every calendar row of the scheduler is hard-deleted
        // one by one after the scheduler itself.
        if (!hasActiveEvents) {
            dbItfSchedulersDao.delete(calendar.getSchedulerid());
            List<DbItfSchedulerCalendar> calendars = dbItfSchedulerCalendarDao.getBySchedulerId(calendar.getSchedulerid());
            calendars.forEach(calendarToDel -> dbItfSchedulerCalendarDao.delete(calendarToDel.getId()));
        }
    }

    /**
     * Uses the same one-week defaults as getEvents, but has no from-excluding option.
     */
    @Override
    public HasExceptionJson hasExceptions(Integer schedulerId, Integer zoneId, Integer sourceId, LocalDateTime from, LocalDateTime to, boolean toExcluding, NetspkEAamSourceCategory category) {
        if (from == null) {
            from = LocalDateTime.now().plusWeeks(-1);
        }
        if (to == null) {
            to = LocalDateTime.now().plusWeeks(1);
        }
        Boolean hasExceptions = dbItfSchedulerCalendarDao.hasExceptions(schedulerId, zoneId, sourceId, from, to, toExcluding, category);
        HasExceptionJson result = new HasExceptionJson();
        result.setHasException(hasExceptions);
        return result;
    }

    /**
     * Looks for any PLAYFILE source, in this zone, whose playlist contains the library file. If
     * one is found, its source id is reused: the first one found, after duplicates across
     * playlists are dropped.
     */
    private int createSrcIfNotExists(SchedulerSourceJson schedulerJson, AamZone aamZone, NetspkEAamSourceCategory category) {
        List<Integer> playlistIds = aamPlaylistItemDao.getPlaylistIdsByFileId(schedulerJson.getLibraryItem().getId());
        List<List<AamDevSource>> devSourceLists = playlistIds.stream()
                .map(playlistId -> aamDevSourceDao.findSourceByPropId(NetspkEAamSourceType.PLAYFILE, playlistId))
                .toList();
        List<Optional<AamPropSource>> propSourcesOpt = flatten(devSourceLists).stream().map(devSource -> aamPropSourceDao
                .findByZoneAndSource(aamZone.getId(), devSource.getId())).toList();
        List<AamPropSource> propSources = propSourcesOpt.stream().filter(Optional::isPresent).map(Optional::get).toList();

        // Nothing matched, so a new empty playlist, a PLAYFILE source named after the item title
        // in the request's category, and a single playlist item at sequence 1 are created.
        if (propSources.isEmpty()) {
            AamDevSource aamDevSource = new AamDevSource();
            aamDevSource.setTypeEnum(NetspkEAamSourceType.PLAYFILE);

            AamPlaylist aamPlaylist = new AamPlaylist();
            // Saved first so its id can be used as the source's propid and the item's playlistid.
            aamPlaylistDao.save(aamPlaylist);

            AamCategory aamCategory = aamCategoryDao.getByType(category.getCode());
            aamDevSource.setAamCategory(aamCategory);
            aamDevSource.setPropid(aamPlaylist.getId());
            aamDevSource.setCategoryid(aamCategory.getId());
            aamDevSource.setName(schedulerJson.getLibraryItem().getTitle());

            // Saved before the return so that getId() yields the assigned id.
            aamDevSourceDao.saveAamDevSource(aamDevSource);

            AamPlaylistItem item = new AamPlaylistItem();
            item.setFileid(schedulerJson.getLibraryItem().getId());
            item.setPlaylistid(aamPlaylist.getId());
            item.setSequence(1);

            aamPlaylist.setItems(List.of(new AamPlaylistItem()));
            aamPlaylistItemDao.saveItem(item);

            return aamDevSource.getId();
        }
        // Returns the device source id, not the prop-source id, because callers store it as the
        // request's sourceId.
        return propSources.get(0).getSourceid();
    }
}
