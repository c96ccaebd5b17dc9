// Stand-in for the outside audio engine (its scheduler), which is not part of this program.
package stubs.engine;

import cz.nn.netspeaker.common.gen.enums.DbitfESchedulerEndType;
import cz.nn.netspeaker.common.gen.enums.DbitfESchedulerRepeatType;
import cz.nn.netspeaker.common.gen.enums.DbitfESchedulerTimeSched;
import cz.nn.netspeaker.common.gen.enums.DbitfESchedulerType;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import lombok.extern.slf4j.Slf4j;

import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;
import org.springframework.transaction.support.TransactionTemplate;

/**
 * Expands every scheduler (db_itf_schedulers with its db_itf_scheduler_times) into occurrences in
 * db_itf_scheduler_calendar, from its start date to WINDOW_DAYS days after today (or after the
 * start date, when that is later), within its end date or number of occurrences. Occurrences
 * before yesterday are past and stay as they are.
 * <p>
 * Each pass compares the occurrences a scheduler should have (by time row and start) with its
 * unedited rows: missing ones are added, rows no longer produced by the scheduler's times are
 * removed, a changed length is written. Edited occurrences (exception) are left alone, and so are
 * the deleted flags the server sets on the others.
 * <p>
 * A specific time starts at its hour and minute and lasts its length (0 when none). A time
 * relative to opening hours uses the hours of the scheduler's zone, else those the scheduler
 * names: start = opening or closing of that day plus the start offset (minutes), end likewise
 * (length 0 without end reference); no occurrence on a closed day.
 */
@Component
@ConditionalOnProperty(name = "engine.standin.enabled", havingValue = "true")
@Slf4j
public class SchedulerCalendarStandIn {

    private static final int WINDOW_DAYS = 31;

    /**
     * The advisory lock that keeps passes apart.
     */
    private static final long LOCK_KEY = 0x5CED_CA1EL;

    private static final String[] DAY_NAMES = {"monday", "tuesday", "wednesday", "thursday", "friday", "saturday", "sunday"};

    private record Scheduler(int id, LocalDate start, Integer endType, LocalDate end, Integer maxOccurrences,
                             int repeatType, int dailyRecure, int weeklyRecure, int weeklyDayMask, int monthlyRecure,
                             int monthlyDayInMonth, int monthlyWeekInMonth, int monthlyDayMask, int yearlyRecure,
                             int yearlyDayOfMonth, int yearlyMonth, int yearlyWeekInMonth, int yearlyDayMask,
                             Integer hoursId) {
    }

    private record SchedTime(int id, int schedulerId, int hour, int minute, Integer length, int startOffset,
                             int endOffset, int startType, Integer endType) {
    }

    private record Hours(LocalTime[] opening, LocalTime[] closing) {
    }

    private record Occurrence(Integer id, int timeId, LocalDateTime start, int length) {

        String key() {
            return timeId + "|" + start;
        }
    }

    private record State(List<Scheduler> schedulers, Map<Integer, List<SchedTime>> times, Map<Integer, Hours> hours,
                         Map<Integer, List<Occurrence>> rows) {
    }

    private final NamedParameterJdbcTemplate jdbc;
    private final TransactionTemplate transactionTemplate;

    public SchedulerCalendarStandIn(NamedParameterJdbcTemplate jdbc, TransactionTemplate transactionTemplate) {
        this.jdbc = jdbc;
        this.transactionTemplate = transactionTemplate;
    }

    /**
     * One transaction per pass; a failed pass (e.g. a scheduler deleted meanwhile) is rolled back
     * and the next pass starts from the new state.
     */
    @Scheduled(fixedDelay = 1000)
    public void expandSchedulers() {
        try {
            transactionTemplate.executeWithoutResult(status -> {
                // one pass at a time, also when several programs share the database
                if (!Boolean.TRUE.equals(jdbc.queryForObject("select pg_try_advisory_xact_lock(:key)",
                        Map.of("key", LOCK_KEY), Boolean.class))) {
                    return;
                }
                LocalDate today = LocalDate.now();
                State state = load(today.minusDays(1));
                for (Scheduler scheduler : state.schedulers()) {
                    List<Occurrence> wanted = occurrences(scheduler, state.times().getOrDefault(scheduler.id(), List.of()),
                            state.hours().get(scheduler.hoursId()), today);
                    reconcile(scheduler.id(), wanted, state.rows().getOrDefault(scheduler.id(), List.of()));
                }
            });
        } catch (RuntimeException e) {
            log.warn("Scheduler stand-in: occurrences not expanded: {}", e.getMessage());
        }
    }

    /**
     * Occurrences are read from the given day on.
     */
    private State load(LocalDate from) {
        MapSqlParameterSource types = new MapSqlParameterSource("propSource", DbitfESchedulerType.AAM_PROP_SOURCE.getCode())
                .addValue("propSet", DbitfESchedulerType.AAM_PROP_SET.getCode());
        List<Scheduler> schedulers = jdbc.query("select s.*, coalesce((select min(h.id) from db_itf_opening_hours h"
                + " where h.propid = coalesce(ps.propid, pset.propid)), s.openinghoursid) as hoursid"
                + " from db_itf_schedulers s"
                + " left join aam_prop_source ps on s.type = :propSource and ps.id = s.extid"
                + " left join aam_prop_set pset on s.type = :propSet and pset.id = s.extid"
                + " where s.startdate is not null order by s.id", types, (rs, i) -> scheduler(rs));
        Map<Integer, List<SchedTime>> times = new HashMap<>();
        jdbc.query("select * from db_itf_scheduler_times order by id", rs -> {
            SchedTime time = new SchedTime(rs.getInt("id"), rs.getInt("schedulerid"), rs.getInt("timehourstart"),
                    rs.getInt("timeminstart"), (Integer) rs.getObject("length"), rs.getInt("relativestartoffset"),
                    rs.getInt("relativeendoffset"), rs.getInt("timeschedstarttype"),
                    (Integer) rs.getObject("timeschedendtype"));
            times.computeIfAbsent(time.schedulerId(), k -> new ArrayList<>()).add(time);
        });
        Map<Integer, Hours> hours = new HashMap<>();
        jdbc.query("select * from db_itf_opening_hours", rs -> {
            LocalTime[] opening = new LocalTime[7];
            LocalTime[] closing = new LocalTime[7];
            for (int day = 0; day < 7; day++) {
                opening[day] = time(rs.getTime(DAY_NAMES[day] + "opening"));
                closing[day] = time(rs.getTime(DAY_NAMES[day] + "closing"));
            }
            hours.put(rs.getInt("id"), new Hours(opening, closing));
        });
        Map<Integer, List<Occurrence>> rows = new HashMap<>();
        jdbc.query("select id, schedulerid, timeid, starttime, length from db_itf_scheduler_calendar"
                + " where exception = false and starttime >= :from order by id", Map.of("from", from.atStartOfDay()), rs -> {
            Timestamp start = rs.getTimestamp("starttime");
            rows.computeIfAbsent(rs.getInt("schedulerid"), k -> new ArrayList<>()).add(new Occurrence(rs.getInt("id"),
                    rs.getInt("timeid"), start == null ? null : start.toLocalDateTime(), rs.getInt("length")));
        });
        return new State(schedulers, times, hours, rows);
    }

    private static Scheduler scheduler(ResultSet rs) throws SQLException {
        Timestamp end = rs.getTimestamp("enddate");
        return new Scheduler(rs.getInt("id"), rs.getTimestamp("startdate").toLocalDateTime().toLocalDate(),
                (Integer) rs.getObject("endtype"), end == null ? null : end.toLocalDateTime().toLocalDate(),
                (Integer) rs.getObject("endoccurencies"), rs.getInt("repeattype"), rs.getInt("dayilyrecure"),
                rs.getInt("weeklyrecure"), rs.getInt("weeklydaymask"), rs.getInt("monthlyrecure"),
                rs.getInt("monthlydayinmonth"), rs.getInt("monthlyweekinmonth"), rs.getInt("monthlydaymask"),
                rs.getInt("yearlyrecure"), rs.getInt("yearlydayofmonth"), rs.getInt("yearlymonth"),
                rs.getInt("yearlyweekinmonth"), rs.getInt("yearlydaymask"), (Integer) rs.getObject("hoursid"));
    }

    private static LocalTime time(Time time) {
        return time == null ? null : time.toLocalTime();
    }

    /**
     * The occurrences from yesterday on of the days the repeat rule picks, counting days from the
     * start date for an end by occurrences.
     */
    private static List<Occurrence> occurrences(Scheduler s, List<SchedTime> times, Hours hours, LocalDate today) {
        List<Occurrence> result = new ArrayList<>();
        LocalDate last = (today.isAfter(s.start()) ? today : s.start()).plusDays(WINDOW_DAYS);
        boolean byDate = Objects.equals(s.endType(), DbitfESchedulerEndType.END_BY_DATE.getCode()) && s.end() != null;
        boolean byCount = Objects.equals(s.endType(), DbitfESchedulerEndType.END_BY_OCCURENCIES.getCode())
                && s.maxOccurrences() != null;
        if (byDate && s.end().isBefore(last)) {
            last = s.end();
        }
        LocalDateTime from = today.minusDays(1).atStartOfDay();
        int days = 0;
        for (LocalDate day = s.start(); !day.isAfter(last) && !(byCount && days >= s.maxOccurrences()); day = day.plusDays(1)) {
            if (!repeatsOn(s, day)) {
                continue;
            }
            days++;
            for (SchedTime time : times) {
                Occurrence occurrence = day.isBefore(from.toLocalDate()) ? null : occurrence(time, day, hours);
                if (occurrence != null && !occurrence.start().isBefore(from)) {
                    result.add(occurrence);
                }
            }
        }
        return result;
    }

    private static boolean repeatsOn(Scheduler s, LocalDate day) {
        LocalDate start = s.start();
        int dayBit = 1 << (day.getDayOfWeek().getValue() - 1);
        long months = ChronoUnit.MONTHS.between(start.withDayOfMonth(1), day.withDayOfMonth(1));
        long years = day.getYear() - start.getYear();
        DbitfESchedulerRepeatType type = Arrays.stream(DbitfESchedulerRepeatType.values())
                .filter(t -> t.getCode() == s.repeatType()).findFirst().orElse(DbitfESchedulerRepeatType.NONE);
        return switch (type) {
            case NONE -> day.equals(start);
            case DAILY_EVERY_X_DAY -> ChronoUnit.DAYS.between(start, day) % Math.max(1, s.dailyRecure()) == 0;
            case DAILY_WORKING_DAYS -> day.getDayOfWeek().getValue() <= DayOfWeek.FRIDAY.getValue();
            case WEEKLY -> (s.weeklyDayMask() & dayBit) != 0 && ChronoUnit.WEEKS.between(
                    start.with(DayOfWeek.MONDAY), day.with(DayOfWeek.MONDAY)) % Math.max(1, s.weeklyRecure()) == 0;
            case MONTHLY_SPECIFIC -> months % Math.max(1, s.monthlyRecure()) == 0
                    && isDayOfMonth(day, s.monthlyDayInMonth());
            case MONTHLY_WEEKDAY -> months % Math.max(1, s.monthlyRecure()) == 0 && (s.monthlyDayMask() & dayBit) != 0
                    && isWeekInMonth(day, s.monthlyWeekInMonth());
            case YEARLY_SPECIFIC -> years % Math.max(1, s.yearlyRecure()) == 0 && day.getMonthValue() == s.yearlyMonth()
                    && isDayOfMonth(day, s.yearlyDayOfMonth());
            case YEARLY_WEEKDAY -> years % Math.max(1, s.yearlyRecure()) == 0 && day.getMonthValue() == s.yearlyMonth()
                    && (s.yearlyDayMask() & dayBit) != 0 && isWeekInMonth(day, s.yearlyWeekInMonth());
        };
    }

    /**
     * -1 is the last day of the month.
     */
    private static boolean isDayOfMonth(LocalDate day, int dayOfMonth) {
        return dayOfMonth == -1 ? day.getDayOfMonth() == day.lengthOfMonth() : day.getDayOfMonth() == dayOfMonth;
    }

    /**
     * Week n holds days 7(n-1)+1 to 7n of the month; -1 is the last seven days.
     */
    private static boolean isWeekInMonth(LocalDate day, int week) {
        return week == -1 ? day.plusDays(7).getMonthValue() != day.getMonthValue()
                : (day.getDayOfMonth() - 1) / 7 + 1 == week;
    }

    private static Occurrence occurrence(SchedTime time, LocalDate day, Hours hours) {
        if (time.startType() == DbitfESchedulerTimeSched.SPECIFIC_TIME.getCode()) {
            return new Occurrence(null, time.id(), day.atTime(time.hour(), time.minute()),
                    time.length() == null ? 0 : time.length());
        }
        int weekday = day.getDayOfWeek().getValue() - 1;
        if (hours == null || hours.opening()[weekday] == null || hours.closing()[weekday] == null) {
            return null;
        }
        LocalDateTime opening = day.atTime(hours.opening()[weekday]);
        LocalDateTime closing = day.atTime(hours.closing()[weekday]);
        LocalDateTime start = (time.startType() == DbitfESchedulerTimeSched.RELATIVE_FROM_END.getCode() ? closing : opening)
                .plusMinutes(time.startOffset());
        int length = time.length() == null ? 0 : time.length();
        if (time.endType() != null && time.endType() != DbitfESchedulerTimeSched.SPECIFIC_TIME.getCode()) {
            LocalDateTime end = (time.endType() == DbitfESchedulerTimeSched.RELATIVE_FROM_END.getCode() ? closing : opening)
                    .plusMinutes(time.endOffset());
            length = (int) Math.max(0, ChronoUnit.MINUTES.between(start, end));
        }
        return new Occurrence(null, time.id(), start, length);
    }

    private void reconcile(int schedulerId, List<Occurrence> wanted, List<Occurrence> rows) {
        Map<String, Occurrence> existing = new LinkedHashMap<>();
        List<Integer> stale = new ArrayList<>();
        for (Occurrence row : rows) {
            if (existing.putIfAbsent(row.key(), row) != null) {
                stale.add(row.id());
            }
        }
        for (Occurrence occurrence : wanted) {
            Occurrence row = existing.remove(occurrence.key());
            MapSqlParameterSource params = new MapSqlParameterSource("schedulerId", schedulerId)
                    .addValue("timeId", occurrence.timeId()).addValue("start", occurrence.start())
                    .addValue("length", occurrence.length());
            if (row == null) {
                jdbc.update("insert into db_itf_scheduler_calendar (schedulerid, timeid, starttime, length, deleted, exception)"
                        + " values (:schedulerId, :timeId, :start, :length, false, false)", params);
            } else if (row.length() != occurrence.length()) {
                jdbc.update("update db_itf_scheduler_calendar set length = :length where id = :id",
                        params.addValue("id", row.id()));
            }
        }
        existing.values().forEach(row -> stale.add(row.id()));
        if (!stale.isEmpty()) {
            jdbc.update("delete from db_itf_scheduler_calendar where exception = false and id in (:ids)",
                    new MapSqlParameterSource("ids", stale));
        }
    }
}
