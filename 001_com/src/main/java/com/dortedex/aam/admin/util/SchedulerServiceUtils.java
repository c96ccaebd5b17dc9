/*
 * Converts stored scheduler rows into the API's SchedulerJson, and calendar occurrence rows into
 * EventJson. transformToJson resolves the scheduler's sources: either one prop source, or a prop
 * set ordered by sequence. It then adds the zone, an optional library item, repeat settings,
 * colour, time slots, queue and autostart flags, and the nearest upcoming occurrence, which
 * eventsToJson renders. Every database read goes through DAOs passed in on each call, so the only
 * shared state is the AUTO_START constant. rgbToHexString and numberToHex format stored colours as
 * "#rrggbb".
 */
package com.dortedex.aam.admin.util;

import com.dortedex.aam.admin.api.json.EventSourceJson;
import com.dortedex.aam.admin.api.json.LibraryItemJson;
import com.dortedex.aam.admin.api.json.SchedulerSourceJson;
import com.dortedex.aam.admin.api.json.SourcePriorityGroup;
import com.dortedex.aam.admin.apiweb.v1.controller.event.EventJson;
import com.dortedex.aam.admin.apiweb.v1.controller.scheduler.DailyRecurrencesEnum;
import com.dortedex.aam.admin.apiweb.v1.controller.scheduler.DaysEnum;
import com.dortedex.aam.admin.apiweb.v1.controller.scheduler.MonthlyRecurrenceEnum;
import com.dortedex.aam.admin.apiweb.v1.controller.scheduler.MonthsEnum;
import com.dortedex.aam.admin.apiweb.v1.controller.scheduler.RecureEveryEnum;
import com.dortedex.aam.admin.apiweb.v1.controller.scheduler.RelativeOpenTimeJson;
import com.dortedex.aam.admin.apiweb.v1.controller.scheduler.RelativeToType;
import com.dortedex.aam.admin.apiweb.v1.controller.scheduler.SchedulerJson;
import com.dortedex.aam.admin.apiweb.v1.controller.scheduler.SpecificTimeJson;
import com.dortedex.aam.admin.apiweb.v1.controller.scheduler.TimeSchedulingEnum;
import com.dortedex.aam.admin.apiweb.v1.controller.scheduler.WeekInMonthEnum;
import com.dortedex.aam.admin.apiweb.v1.controller.scheduler.YearlyRecurrenceEnum;
import com.dortedex.aam.admin.db.model.base.AamPropSetSourceBase;
import com.dortedex.aam.admin.db.model.sub.AamColourMap;
import com.dortedex.aam.admin.db.model.sub.AamDevSource;
import com.dortedex.aam.admin.db.model.sub.AamLibraryItem;
import com.dortedex.aam.admin.db.model.sub.AamPlaylistItem;
import com.dortedex.aam.admin.db.model.sub.AamProp;
import com.dortedex.aam.admin.db.model.sub.AamPropSet;
import com.dortedex.aam.admin.db.model.sub.AamPropSetSource;
import com.dortedex.aam.admin.db.model.sub.AamPropSource;
import com.dortedex.aam.admin.db.model.sub.AamSchedEvent;
import com.dortedex.aam.admin.db.model.sub.DbItfSchedulerCalendar;
import com.dortedex.aam.admin.db.model.sub.DbItfSchedulerTimes;
import com.dortedex.aam.admin.db.model.sub.DbItfSchedulers;
import com.dortedex.aam.admin.error.SchedulerExceptionCodes;
import com.dortedex.aam.admin.orm.dao.AamColourDao;
import com.dortedex.aam.admin.orm.dao.AamColourMapDao;
import com.dortedex.aam.admin.orm.dao.AamDevSourceDao;
import com.dortedex.aam.admin.orm.dao.AamLibraryItemDao;
import com.dortedex.aam.admin.orm.dao.AamPlaylistItemDao;
import com.dortedex.aam.admin.orm.dao.AamPropDao;
import com.dortedex.aam.admin.orm.dao.AamPropSetDao;
import com.dortedex.aam.admin.orm.dao.AamPropSourceDao;
import com.dortedex.aam.admin.orm.dao.AamSchedEventDao;
import com.dortedex.aam.admin.orm.dao.DbItfSchedulerCalendarDao;
import com.dortedex.aam.admin.orm.dao.DbItfSchedulerTimesDao;

import cz.nn.common.persistence.enums.EnumConverterBase;
import cz.nn.common.spring.web.error.AxisErrorException;
import cz.nn.common.spring.web.error.ExceptionCodesUtils;
import cz.nn.netspeaker.common.gen.enums.DbitfESchedulerDay;
import cz.nn.netspeaker.common.gen.enums.DbitfESchedulerEndType;
import cz.nn.netspeaker.common.gen.enums.DbitfESchedulerRepeatType;
import cz.nn.netspeaker.common.gen.enums.DbitfESchedulerTimeSched;
import cz.nn.netspeaker.common.gen.enums.DbitfESchedulerType;
import cz.nn.netspeaker.common.gen.enums.NetspkEAamSchedMode;
import cz.nn.netspeaker.common.gen.enums.NetspkEAamSourceCategory;
import cz.nn.netspeaker.common.gen.enums.NetspkEAamSourceType;

import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;

public class SchedulerServiceUtils {

    /**
     * Scheduling modes that count as autostart. Both converters also treat a scheduler with no
     * AamSchedEvent at all as autostart.
     */
    private static final List<NetspkEAamSchedMode> AUTO_START = List.of(NetspkEAamSchedMode.AUTO_RESET, NetspkEAamSchedMode.AUTO);

    /**
     * Throws even when reached by reflection, so the class can never be instantiated; all members
     * are static.
     */
    private SchedulerServiceUtils() {
        throw new IllegalStateException("Utility class");
    }

    /**
     * Uses the current clock time as the reference point for finding the nearest upcoming
     * occurrence; everything else is delegated unchanged.
     */
    public static SchedulerJson transformToJson(DbItfSchedulers dbItfScheduler, AamPropSourceDao aamPropSourceDao, AamPropDao aamPropDao,
                                                AamSchedEventDao aamSchedEventDao, AamDevSourceDao aamDevSourceDao, AamPlaylistItemDao aamPlaylistItemDao,
                                                AamLibraryItemDao aamLibraryItemDao, AamColourMapDao aamColourMapDao,
                                                DbItfSchedulerTimesDao dbItfSchedulerTimesDao, DbItfSchedulerCalendarDao dbItfSchedulerCalendarDao,
                                                AamColourDao aamColourDao, AamPropSetDao aamPropSetDao) {
        return transformToJson(dbItfScheduler, aamPropSourceDao, aamPropDao, aamSchedEventDao,
                               aamDevSourceDao, aamPlaylistItemDao, aamLibraryItemDao, aamColourMapDao, dbItfSchedulerTimesDao,
                               dbItfSchedulerCalendarDao, aamColourDao, aamPropSetDao, LocalDateTime.now());
    }

    /**
     * The date argument is used only by selectNearestUpcomingEvent, so a caller can pass a fixed
     * time to get a reproducible nearest event. Every other field comes from the scheduler row and
     * the rows reached through the given DAOs.
     */
    public static SchedulerJson transformToJson(DbItfSchedulers dbItfScheduler, AamPropSourceDao aamPropSourceDao, AamPropDao aamPropDao,
                                                AamSchedEventDao aamSchedEventDao, AamDevSourceDao aamDevSourceDao, AamPlaylistItemDao aamPlaylistItemDao,
                                                AamLibraryItemDao aamLibraryItemDao, AamColourMapDao aamColourMapDao,
                                                DbItfSchedulerTimesDao dbItfSchedulerTimesDao, DbItfSchedulerCalendarDao dbItfSchedulerCalendarDao,
                                                AamColourDao aamColourDao, AamPropSetDao aamPropSetDao, LocalDateTime date) {
        SchedulerJson schedulerJson = new SchedulerJson();
        List<AamPropSource> aamPropSources = new ArrayList<>();
        Integer propId;
        // The meaning of extid depends on the scheduler type. For AAM_PROP_SET it is a prop set
        // id; for any other type it is read as a single prop source id.
        if (DbitfESchedulerType.AAM_PROP_SET.getCode() == dbItfScheduler.getType()) {
            final AamPropSet aamPropSet = aamPropSetDao.get(dbItfScheduler.getExtid());
            // Sorting by sequence makes the output source order follow the set's configured order:
            // sequences 3, 1, 2 come out as 1, 2, 3.
            aamPropSources.addAll(aamPropSet.getPropSetSources().stream()
                    .sorted(Comparator.comparingInt(AamPropSetSourceBase::getSequence))
                    .map(AamPropSetSource::getAamPropSource).toList());
            propId = aamPropSet.getPropid();
        } else {
            AamPropSource aamPropSource = aamPropSourceDao.loadPropSource(dbItfScheduler.getExtid());
            aamPropSources.add(aamPropSource);
            propId = aamPropSource.getPropid();
        }
        // The prop found through either branch supplies the zone id, so a set and a single source
        // are handled the same way from here on.
        AamProp aamProp = aamPropDao.loadPropById(propId);
        schedulerJson.setId(dbItfScheduler.getId());
        schedulerJson.setName(dbItfScheduler.getName());
        schedulerJson.setZoneId(aamProp.getObjectid());

        List<SchedulerSourceJson> schedulerSourceJsons = new ArrayList<>();
        // One dev source lookup is made per prop source. The category is overwritten on every
        // pass, so with several sources the last one in sequence order decides the scheduler's
        // category.
        aamPropSources.forEach(propSource -> {
            AamDevSource aamDevSource = aamDevSourceDao.getAamDevSource(propSource.getSourceid());
            NetspkEAamSourceCategory categoryEnum = aamDevSource.getAamCategory().getTypeEnum();
            schedulerJson.setCategory(categoryEnum);
            LibraryItemJson libraryItemJson = null;
            // Only PLAYFILE sources that have a propid get a library item. An empty or null
            // playlist leaves libraryItemJson null, while a playlist with more than one item
            // throws AXIS_AAM_MORE_THAN_ONE_ITEM with status 503 and the propid as its argument.
            if (aamDevSource.getTypeEnum() == NetspkEAamSourceType.PLAYFILE && aamDevSource.getPropid() != null) {
                List<AamPlaylistItem> items = aamPlaylistItemDao.getPlaylistItems(aamDevSource.getPropid());
                if (items != null && !items.isEmpty()) {
                    if (items.size() != 1) {
                        throw new AxisErrorException(ExceptionCodesUtils.prepareAxisErrorResponse(SchedulerExceptionCodes.AXIS_AAM_MORE_THAN_ONE_ITEM,
                                                                              503, new Object[]{aamDevSource.getPropid()}));
                    } else {
                        AamLibraryItem aamLibraryItem = aamLibraryItemDao.findById(items.get(0).getFileid());
                        libraryItemJson = new LibraryItemJson();
                        libraryItemJson.setId(items.get(0).getFileid());
                        libraryItemJson.setPath(aamLibraryItem.getPath());
                        // With no stored title, one is derived from the file path by LibraryUtil.
                        if (aamLibraryItem.getTitle() == null) {
                            libraryItemJson.setTitle(LibraryUtil.getFileTitle(aamLibraryItem.getPath()));
                        } else {
                            libraryItemJson.setTitle(aamLibraryItem.getTitle());
                        }
                        libraryItemJson.setLibraryId(aamLibraryItem.getLibraryid());
                        libraryItemJson.setArtist(aamLibraryItem.getArtist());
                        libraryItemJson.setAlbum(aamLibraryItem.getAlbum());
                        // The duration is widened to double, and a missing duration stays null
                        // instead of becoming 0.
                        libraryItemJson.setDuration(aamLibraryItem.getDuration() == null ? null :
                                                            aamLibraryItem.getDuration().doubleValue());
                    }
                }
            }
            // The priority group is computed from the numeric priority of the prop source, not
            // read from storage.
            SchedulerSourceJson schedulerSourceJson = new SchedulerSourceJson(propSource.getSourceid(), libraryItemJson,
                                                                              SourcePriorityGroup.priorityGroup(propSource.getPriority()));
            schedulerSourceJson.setSourceType(aamDevSource.getTypeEnum());
            schedulerSourceJsons.add(schedulerSourceJson);
        });
        schedulerJson.setSources(schedulerSourceJsons);
        // Only the date part of the stored start is exposed; the time of day comes from the time
        // slots loaded further down.
        schedulerJson.setStartOn(dbItfScheduler.getStartdate().toLocalDate());
        schedulerJson.setEndOnType(dbItfScheduler.getEndtypeEnum());
        // END_BY_DATE fills endOn and END_BY_OCCURENCIES fills maxOccurencies. Any other end type
        // leaves both unset.
        if (dbItfScheduler.getEndtypeEnum() == DbitfESchedulerEndType.END_BY_DATE) {
            schedulerJson.setEndOn(dbItfScheduler.getEnddate().toLocalDate());
        } else if (dbItfScheduler.getEndtypeEnum() == DbitfESchedulerEndType.END_BY_OCCURENCIES) {
            schedulerJson.setMaxOccurencies(dbItfScheduler.getEndoccurencies());
        }

        // The repeat type is stored as a raw code, so it is converted to the enum before any
        // comparisons are made.
        EnumConverterBase<DbitfESchedulerRepeatType> enumConverterBase = new EnumConverterBase<>(DbitfESchedulerRepeatType.class);
        DbitfESchedulerRepeatType dbitfESchedulerRepeatType = enumConverterBase.convertToEntityAttribute(dbItfScheduler.getRepeattype());
        // This call runs before the detail blocks and throws IllegalStateException for an unmapped
        // type, so the blocks below only ever see supported types.
        enumsForSchedulerJson(dbitfESchedulerRepeatType, schedulerJson);
        // Each block copies only the columns that matter for its repeat type. Columns belonging to
        // other types are ignored, even if they hold values.
        if (dbitfESchedulerRepeatType == DbitfESchedulerRepeatType.DAILY_EVERY_X_DAY) {
            schedulerJson.setDayEvery(dbItfScheduler.getDayilyrecure());
        }
        if (dbitfESchedulerRepeatType == DbitfESchedulerRepeatType.WEEKLY) {
            schedulerJson.setWeekEvery(dbItfScheduler.getWeeklyrecure());
            // The weekly day mask is decoded into individual per-day flags.
            fromDayMask(dbItfScheduler.getWeeklydaymask(), schedulerJson);
        }
        if (dbitfESchedulerRepeatType == DbitfESchedulerRepeatType.MONTHLY_SPECIFIC) {
            schedulerJson.setDayInMonth(dbItfScheduler.getMonthlydayinmonth());
            schedulerJson.setMonthEvery(dbItfScheduler.getMonthlyrecure());
        }
        if (dbitfESchedulerRepeatType == DbitfESchedulerRepeatType.MONTHLY_WEEKDAY) {
            // A stored week-in-month of -1 means the last week; any other number n is mapped by
            // name to WEEK_n, so 2 becomes WEEK_2. A number with no matching constant makes
            // valueOf throw IllegalArgumentException.
            schedulerJson.setMonthlyWeekInMonth(dbItfScheduler.getMonthlyweekinmonth() == -1
                                                        ? WeekInMonthEnum.LAST
                                                        : WeekInMonthEnum.valueOf("WEEK_" + dbItfScheduler.getMonthlyweekinmonth()));
            schedulerJson.setMonthEvery(dbItfScheduler.getMonthlyrecure());
            // Despite the column name, the monthly day mask is resolved as a single day code
            // through DaysEnum.withCode.
            schedulerJson.setDayInWeek(DaysEnum.withCode(dbItfScheduler.getMonthlydaymask()));
        }
        if (dbitfESchedulerRepeatType == DbitfESchedulerRepeatType.YEARLY_SPECIFIC) {
            schedulerJson.setYearEvery(dbItfScheduler.getYearlyrecure());
            schedulerJson.setDayInMonth(dbItfScheduler.getYearlydayofmonth());
            // The stored month is 1-based, so 1 maps to the first MonthsEnum constant. A value of
            // 0, or one above the number of constants, throws ArrayIndexOutOfBoundsException.
            schedulerJson.setMonth(MonthsEnum.values()[dbItfScheduler.getYearlymonth() - 1]);
        }
        if (dbitfESchedulerRepeatType == DbitfESchedulerRepeatType.YEARLY_WEEKDAY) {
            schedulerJson.setYearEvery(dbItfScheduler.getYearlyrecure());
            schedulerJson.setYearlyWeekInMonth(dbItfScheduler.getYearlyweekinmonth() == -1
                                                       ? WeekInMonthEnum.LAST
                                                       : WeekInMonthEnum.valueOf("WEEK_" + dbItfScheduler.getYearlyweekinmonth()));
            schedulerJson.setDayInWeek(DaysEnum.withCode(dbItfScheduler.getYearlydaymask()));
            schedulerJson.setMonth(MonthsEnum.values()[dbItfScheduler.getYearlymonth() - 1]);
        }
        // loadColor is called twice, once for the id and once for the hex value, so the colour map
        // is queried twice. Either call throws if the scheduler has no colour mapping.
        schedulerJson.setColorId(loadColor(dbItfScheduler.getId(), aamColourMapDao));
        schedulerJson.setColorHex(loadColorHex(loadColor(dbItfScheduler.getId(), aamColourMapDao), aamColourDao));

        // Fills the time scheduling type and the specific or relative time lists from the
        // scheduler's time rows.
        loadTimes(dbItfScheduler.getId(), schedulerJson, dbItfSchedulerTimesDao, dbItfSchedulerCalendarDao);

        // The sched event is looked up by scheduler id. The scheduler is queueable only when an
        // event exists and has a queue id; a missing event still counts as autostart.
        AamSchedEvent event = aamSchedEventDao.get(dbItfScheduler.getId());
        boolean queueable = event != null && event.getQueueid() != null;
        schedulerJson.setQueueable(queueable);
        schedulerJson.setAutostart(event == null || AUTO_START.contains(event.getModeEnum()));

        // The nearest occurrence is searched relative to date. When there is none,
        // nearestUpcomingEvent is left unset rather than set to an empty object.
        DbItfSchedulerCalendar dbItfSchedulerCalendar = dbItfSchedulerCalendarDao.selectNearestUpcomingEvent(dbItfScheduler.getId(), date);
        if (dbItfSchedulerCalendar != null) {
            EventJson nextEventJson = eventsToJson(dbItfSchedulerCalendar);
            schedulerJson.setNearestUpcomingEvent(nextEventJson);
        }

        return schedulerJson;
    }

    /**
     * Builds an EventJson from one calendar row, reading through its scheduler to reach sources,
     * colour and autostart. A null row returns null, so callers can pass an optional lookup result
     * directly.
     */
    public static EventJson eventsToJson(DbItfSchedulerCalendar event) {
        if (event == null) {
            return null;
        }
        EventJson eventJson = new EventJson();
        eventJson.setFrom(event.getStarttime());
        // Length is in minutes, and a null or zero length leaves to unset. For example, a start of
        // 10:00 with length 30 gives to = 10:30.
        if (event.getLength() != null && event.getLength() != 0) {
            eventJson.setTo(event.getStarttime().plusMinutes(event.getLength()));
        }

        eventJson.setSchedulerId(event.getScheduler().getId());
        // A name set on the occurrence itself overrides the scheduler's name. The scheduler name
        // is still exposed separately as schedulerName.
        if (event.getName() != null) {
            eventJson.setName(event.getName());
        } else {
            eventJson.setName(event.getScheduler().getName());
        }

        List<EventSourceJson> sources = new ArrayList<>();
        if (event.getScheduler().getAamPropSource() != null) {
            // scheduler with a single source
            EventSourceJson eventSourceJson = new EventSourceJson();
            eventSourceJson.setSourceId(event.getScheduler().getAamPropSource().getSourceid());
            eventSourceJson.setSourceName(event.getScheduler().getAamPropSource().getSource().getName());
            eventSourceJson.setPriority(event.getScheduler().getAamPropSource().getPriority());
            eventSourceJson.setPriorityGroup(SourcePriorityGroup.priorityGroup(event.getScheduler().getAamPropSource().getPriority()));
            eventSourceJson.setSourceType(event.getScheduler().getAamPropSource().getSource().getTypeEnum());
            // A lone source is always reported as active because there is no selector to choose
            // between sources.
            eventSourceJson.setActive(true);
            sources.add(eventSourceJson);

            // Category and zone come from the single source's device category and its prop's
            // object id.
            eventJson.setCategory(event.getScheduler().getAamPropSource().getSource().getAamCategory().getTypeEnum());
            eventJson.setZoneId(event.getScheduler().getAamPropSource().getAamProp().getObjectid());
        } else if (event.getScheduler().getAamPropSet() != null) {
            // scheduler with a set of sources, ordered by sequence
            event.getScheduler().getAamPropSet().getPropSetSources().stream().sorted(Comparator.comparingInt(
                    AamPropSetSourceBase::getSequence)).forEach(aamPropSetSource -> {
                AamPropSource aamPropSource = aamPropSetSource.getAamPropSource();
                EventSourceJson setSourceJson = new EventSourceJson();
                setSourceJson.setSourceId(aamPropSource.getSourceid());
                setSourceJson.setSourceName(aamPropSource.getSource().getName());
                setSourceJson.setPriority(aamPropSource.getPriority());
                setSourceJson.setPriorityGroup(SourcePriorityGroup.priorityGroup(aamPropSource.getPriority()));
                setSourceJson.setSourceType(aamPropSource.getSource().getTypeEnum());
                // Whether a source is active is decided by AgendaUtil from the set's selector, the
                // full list of set sources and this particular entry.
                setSourceJson.setActive(AgendaUtil.isSelected(event.getScheduler().getAamPropSet().getSelector(),
                                                              event.getScheduler().getAamPropSet().getPropSetSources(), aamPropSetSource));
                sources.add(setSourceJson);
                // Category and zone are overwritten on each pass, so the last source in sequence
                // order wins. A scheduler with neither a source nor a set yields an empty source
                // list and leaves both unset.
                eventJson.setCategory(aamPropSource.getSource().getAamCategory().getTypeEnum());
                eventJson.setZoneId(aamPropSource.getAamProp().getObjectid());
            });
        }
        eventJson.setSources(sources);
        eventJson.setId(event.getId());
        eventJson.setException(event.getException());
        eventJson.setSchedulerName(event.getScheduler().getName());
        // Unlike transformToJson, the colour here is read from the scheduler's own colour map
        // rather than through the DAOs.
        eventJson.setSchedulerColorId(event.getScheduler().getColourMap().getColourid());
        eventJson.setSchedulerColorHex(rgbToHexString(event.getScheduler().getColourMap().getColor().getRgb()));
        // Uses the same autostart rule as transformToJson: no sched event, or a mode listed in
        // AUTO_START.
        eventJson.setAutostart(event.getScheduler().getAamSchedEvent() == null
                                       || AUTO_START.contains(event.getScheduler().getAamSchedEvent().getModeEnum()));
        return eventJson;
    }

    /**
     * Maps the stored repeat type to the API's RecureEveryEnum plus a daily, monthly or yearly
     * sub-type. NONE and WEEKLY set only the main type.
     */
    private static void enumsForSchedulerJson(DbitfESchedulerRepeatType type, SchedulerJson schedulerJson) {
        if (type == DbitfESchedulerRepeatType.NONE) {
            schedulerJson.setRepeatType(RecureEveryEnum.NONE);
        } else if (type == DbitfESchedulerRepeatType.DAILY_EVERY_X_DAY) {
            schedulerJson.setRepeatType(RecureEveryEnum.DAY);
            schedulerJson.setDailyRecurrencesType(DailyRecurrencesEnum.DAYS);
        } else if (type == DbitfESchedulerRepeatType.DAILY_WORKING_DAYS) {
            schedulerJson.setRepeatType(RecureEveryEnum.DAY);
            schedulerJson.setDailyRecurrencesType(DailyRecurrencesEnum.WORKING_DAYS);
        } else if (type == DbitfESchedulerRepeatType.WEEKLY) {
            schedulerJson.setRepeatType(RecureEveryEnum.WEEK);
        } else if (type == DbitfESchedulerRepeatType.MONTHLY_SPECIFIC) {
            schedulerJson.setRepeatType(RecureEveryEnum.MONTH);
            schedulerJson.setMonthlyRecurrenceType(MonthlyRecurrenceEnum.SPECIFIC_DAY_IN_MONTH);
        } else if (type == DbitfESchedulerRepeatType.MONTHLY_WEEKDAY) {
            schedulerJson.setRepeatType(RecureEveryEnum.MONTH);
            schedulerJson.setMonthlyRecurrenceType(MonthlyRecurrenceEnum.WEEKDAY_IN_MONTH);
        } else if (type == DbitfESchedulerRepeatType.YEARLY_SPECIFIC) {
            schedulerJson.setRepeatType(RecureEveryEnum.YEAR);
            schedulerJson.setYearlyRecurrenceType(YearlyRecurrenceEnum.SPECIFIC_DAY_IN_MONTH);
        } else if (type == DbitfESchedulerRepeatType.YEARLY_WEEKDAY) {
            schedulerJson.setRepeatType(RecureEveryEnum.YEAR);
            schedulerJson.setYearlyRecurrenceType(YearlyRecurrenceEnum.WEEKDAY_IN_MONTH);
        } else {
            // Any value not handled above ends up here and fails the whole conversion.
            throw new IllegalStateException("Database contains unsupported type " + type);
        }
    }

    /**
     * Each flag is true when the mask shares bits with that day's code. For example, a mask equal
     * to the MONDAY code OR the FRIDAY code sets only onMon and onFri. HOLIDAY is decoded the same
     * way as the weekdays.
     */
    private static void fromDayMask(int mask, SchedulerJson schedulerJson) {
        schedulerJson.setOnMon((mask & DbitfESchedulerDay.MONDAY.getCode()) > 0);
        schedulerJson.setOnTue((mask & DbitfESchedulerDay.TUESDAY.getCode()) > 0);
        schedulerJson.setOnWed((mask & DbitfESchedulerDay.WEDNESDAY.getCode()) > 0);
        schedulerJson.setOnThu((mask & DbitfESchedulerDay.THURSDAY.getCode()) > 0);
        schedulerJson.setOnFri((mask & DbitfESchedulerDay.FRIDAY.getCode()) > 0);
        schedulerJson.setOnSat((mask & DbitfESchedulerDay.SATURDAY.getCode()) > 0);
        schedulerJson.setOnSun((mask & DbitfESchedulerDay.SUNDAY.getCode()) > 0);
        schedulerJson.setOnHol((mask & DbitfESchedulerDay.HOLIDAY.getCode()) > 0);
    }

    /**
     * Loads the scheduler's time rows in DAO order. SPECIFIC_TIME start rows become
     * SpecificTimeJson, RELATIVE_FROM_START and RELATIVE_FROM_END rows become
     * RelativeOpenTimeJson, and rows with any other start type are skipped. The scheduling type is
     * set per row, so with mixed rows the last one processed decides it.
     */
    private static void loadTimes(Integer schedId, SchedulerJson schedulerJson, DbItfSchedulerTimesDao dbItfSchedulerTimesDao,
                                  DbItfSchedulerCalendarDao dbItfSchedulerCalendarDao) {
        List<DbItfSchedulerTimes> schedulerTimes = dbItfSchedulerTimesDao.loadBySchedId(schedId);
        List<RelativeOpenTimeJson> relativeTimes = new ArrayList<>();
        List<SpecificTimeJson> specificTimes = new ArrayList<>();
        for (DbItfSchedulerTimes dbItfSchedulerTimes : schedulerTimes) {
            if (dbItfSchedulerTimes.getTimeschedstarttype() != DbitfESchedulerTimeSched.RELATIVE_FROM_START.getCode() &&
                    dbItfSchedulerTimes.getTimeschedstarttype() != DbitfESchedulerTimeSched.RELATIVE_FROM_END.getCode()) {
                if (dbItfSchedulerTimes.getTimeschedstarttype() == DbitfESchedulerTimeSched.SPECIFIC_TIME.getCode()) {
                    schedulerJson.setTimeSchedulingType(TimeSchedulingEnum.SPECIFIC_TIME);
                    SpecificTimeJson json = new SpecificTimeJson();
                    // LocalTime.of throws DateTimeException when the stored hour is outside 0–23
                    // or the minute outside 0–59.
                    LocalTime startTime = LocalTime.of(dbItfSchedulerTimes.getTimehourstart(), dbItfSchedulerTimes.getTimeminstart());
                    json.setStartTime(startTime);
                    // A zero or negative length leaves the end time unset. LocalTime addition
                    // wraps at midnight, so 23:30 plus 60 minutes gives 00:30.
                    if (dbItfSchedulerTimes.getLength() > 0) {
                        LocalTime endTime = startTime.plus(dbItfSchedulerTimes.getLength(), ChronoUnit.MINUTES);
                        json.setEndTime(endTime);
                    }
                    List<DbItfSchedulerCalendar> schedulerCalendars = dbItfSchedulerCalendarDao.getByTimeId(dbItfSchedulerTimes.getId());
                    // A specific time is kept when it has no calendar rows yet, or when at least
                    // one of its occurrences is not deleted. If every occurrence is deleted, the
                    // slot is dropped from the output.
                    if (schedulerCalendars.isEmpty() || schedulerCalendars.stream().anyMatch(item -> !item.getDeleted())) {
                        specificTimes.add(json);
                    }
                    // The same list instance is set again on each pass, so repeating the call is
                    // harmless. If no SPECIFIC_TIME row exists, specificTimes is never set.
                    schedulerJson.setSpecificTimes(specificTimes);
                }
                continue;
            }
            schedulerJson.setTimeSchedulingType(TimeSchedulingEnum.RELATIVE_TO_OPENING_HOUR);
            RelativeOpenTimeJson json = new RelativeOpenTimeJson();
            json.setRelativeStartOffset(dbItfSchedulerTimes.getRelativestartoffset());
            // Any relative start type other than RELATIVE_FROM_END is reported as relative to
            // opening time.
            json.setStartRelativeTo(dbItfSchedulerTimes.getTimeschedstarttype() == DbitfESchedulerTimeSched.RELATIVE_FROM_END.getCode()
                                            ? RelativeToType.CLOSING :
                                            RelativeToType.OPENING);

            // When the end type is SPECIFIC_TIME, the relative end is reported as offset 0 with no
            // reference point. Other end types map to closing or opening in the same way as the
            // start.
            if (dbItfSchedulerTimes.getTimeschedendtype() == DbitfESchedulerTimeSched.SPECIFIC_TIME.getCode()) {
                json.setRelativeEndOffset(0);
                json.setEndRelativeTo(null);
            } else {
                json.setRelativeEndOffset(dbItfSchedulerTimes.getRelativeendoffset());
                json.setEndRelativeTo(dbItfSchedulerTimes.getTimeschedendtype() == DbitfESchedulerTimeSched.RELATIVE_FROM_END.getCode()
                                              ? RelativeToType.CLOSING :
                                              RelativeToType.OPENING);
            }
            relativeTimes.add(json);

            // Like the specific list, this is reassigned on each relative row, and stays unset
            // when there are no relative rows.
            schedulerJson.setRelativeTimes(relativeTimes);
        }
    }

    /**
     * Returns the colour id mapped to the scheduler. A scheduler without a mapping throws
     * IllegalStateException instead of falling back to a default colour.
     */
    private static int loadColor(Integer schedulerId, AamColourMapDao aamColourMapDao) {
        Optional<AamColourMap> aamColourMapOpt = aamColourMapDao.getSchedulerColorMap(schedulerId);
        if (aamColourMapOpt.isEmpty()) {
            throw new IllegalStateException("Expected color mapping for scheduler id " + schedulerId + " but found nothing");
        }
        return aamColourMapOpt.get().getColourid();
    }

    private static String loadColorHex(Integer colourId, AamColourDao aamColourDao) {
        return rgbToHexString(aamColourDao.getColor(colourId).getRgb());
    }

    /**
     * Unpacks a 0xRRGGBB integer; any bits above the low 24 are masked away. For example, 0x1A2B3C
     * gives red 26, green 43 and blue 60, formatted as "#1a2b3c" in lower case. A null rgb throws
     * NullPointerException on unboxing.
     */
    public static String rgbToHexString(final Integer rgb) {
        int red = (rgb >> 16) & 0xFF;
        int green = (rgb >> 8) & 0xFF;
        int blue = rgb & 0xFF;

        return "#" + numberToHex(red) + numberToHex(green) + numberToHex(blue);
    }

    public static String numberToHex(int number) {
        // Pads to two digits for channel values 0–255, so 5 becomes "05" and 255 becomes "ff".
        // Larger numbers come out longer, and negative numbers give eight hex digits, which is why
        // callers pass masked channel values.
        String prefix = number < 16 ? "0" : "";
        return prefix + Integer.toHexString(number);
    }
}
