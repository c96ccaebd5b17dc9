/*
 * Carries a scheduler's settings between JSON and the v1 admin web API, with Jackson binding the
 * fields and Bean Validation checking them. Field annotations cover single values, and the private
 * boolean methods at the end are checked as cross-field rules. Each of those rules reads the
 * shared category, sources or specificTimes state. Many fields belong to one scheduling mode and
 * are meant to be filled only when a selector such as timeSchedulingType, endOnType, repeatType or
 * the monthly and yearly recurrence types picks that mode. No method here reads those selectors to
 * enforce it.
 */
package com.dortedex.aam.admin.apiweb.v1.controller.scheduler;

import com.dortedex.aam.admin.api.json.SchedulerSourceJson;
import com.dortedex.aam.admin.apiweb.v1.controller.event.EventJson;
import com.dortedex.aam.admin.validation.annotation.ZoneExists;
import com.fasterxml.jackson.annotation.JsonFormat;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.fasterxml.jackson.datatype.jsr310.deser.LocalDateDeserializer;
import com.fasterxml.jackson.datatype.jsr310.ser.LocalDateSerializer;

import cz.nn.netspeaker.common.gen.enums.DbitfESchedulerEndType;
import cz.nn.netspeaker.common.gen.enums.NetspkEAamSourceCategory;

import io.swagger.v3.oas.annotations.media.ArraySchema;
import io.swagger.v3.oas.annotations.media.Schema;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

import javax.validation.Valid;
import javax.validation.constraints.AssertTrue;
import javax.validation.constraints.NotBlank;
import javax.validation.constraints.NotNull;

import lombok.Getter;
import lombok.Setter;

/**
 * Lombok generates a getter and setter for every field. The private validation methods are not
 * fields and get no accessors.
 */
@Getter
@Setter
public class SchedulerJson {

  @Schema(description = "ID of a scheduler", example = "123")
  private Integer id;

  @Schema(description = "Id of zone", example = "453", requiredMode = Schema.RequiredMode.REQUIRED)
  @ZoneExists(required = false)
  private Integer zoneId;

  @Schema(description = "Category of source. Ignored for update.", implementation = NetspkEAamSourceCategory.class, example = "ANNOUNCEMENT", requiredMode = Schema.RequiredMode.REQUIRED)
  @NotNull
  private NetspkEAamSourceCategory category;

  @Schema(description = "Name of scheduler", example = "name1", requiredMode = Schema.RequiredMode.REQUIRED)
  @NotBlank
  private String name;

  @ArraySchema(schema = @Schema(description = "Set of sources", implementation = SchedulerSourceJson.class, requiredMode = Schema.RequiredMode.REQUIRED))
  private List<@Valid SchedulerSourceJson> sources;

  @Schema(description = "Type of time scheduling", implementation = TimeSchedulingEnum.class, example = "SPECIFIC_TIME")
  @NotNull
  private TimeSchedulingEnum timeSchedulingType;

  /**
   * Starts as an empty list, so it stays empty, not null, when the JSON omits the property. No
   * validation method here reads relativeTimes.
   */
  @Schema(description = "Populated when timeSchedulingType=RELATIVE_TO_OPENING_HOUR.", example = "[ {\n" +
          "      \"relativeStartOffset\" : 60,\n" +
          "      \"startRelativeTo\" : \"OPENING\",\n" +
          "      \"relativeEndOffset\" : 10,\n" +
          "      \"endRelativeTo\" : \"CLOSING\"\n" +
          "    } ]")
  private List<RelativeOpenTimeJson> relativeTimes = new ArrayList<>();

  /**
   * Starts as an empty list so isTimevalid can stream and loop over it when the JSON omits the
   * property.
   */
  @Schema(description = "Populated when timeSchedulingType=SPECIFIC_TIME.", example = "[ {\n" +
          "      \"startTime\" : \"10:30\",\n" +
          "      \"endTime\" : \"11:30\"\n" +
          "    } ]")
  private List<SpecificTimeJson> specificTimes = new ArrayList<>();

  /**
   * As a primitive, this is false when the property is absent from the JSON, unlike the Boolean
   * flags that stay null.
   */
  @Schema(description = "true or false together with priority determines what to play when too scheduled sources overlap. For example if this scheduler with queueable=false has higher priority and should play while another source is playing then play rather this source.", example = "false")
  private boolean queueable;

  @JsonDeserialize(using = LocalDateDeserializer.class)
  @JsonSerialize(using = LocalDateSerializer.class)
  @JsonFormat(shape = JsonFormat.Shape.STRING, pattern = "yyyy-MM-dd")
  @Schema(description = "Date from which the scheduling should start.", example = "2021-12-30")
  private LocalDate startOn;

  @Schema(description = "Type of end.", implementation = DbitfESchedulerEndType.class, example = "END_BY_DATE")
  private DbitfESchedulerEndType endOnType;

  @JsonDeserialize(using = LocalDateDeserializer.class)
  @JsonSerialize(using = LocalDateSerializer.class)
  @JsonFormat(shape = JsonFormat.Shape.STRING, pattern = "yyyy-MM-dd")
  @Schema(description = "Ending date. Populated when endOnType=END_BY_DATE.", example = "2022-01-30")
  private LocalDate endOn;

  @Schema(description = "Ending after number of occurences reached. Populated when endOnType=END_BY_OCCURENCIES.", example = "3")
  private Integer maxOccurencies;

  @Schema(description = "Method of repetition.", implementation = RecureEveryEnum.class, example = "DAY")
  private RecureEveryEnum repeatType;

  @Schema(description = "Type of repetition for day. Populated when repeatType=DAY.", implementation = DailyRecurrencesEnum.class, example = "DAYS")
  private DailyRecurrencesEnum dailyRecurrencesType;

  @Schema(description = "Every how many days (1 is every day). Populated when dailyRecurrencesType=DAYS", example = "1")
  private Integer dayEvery;

  @Schema(description = "Day in month. Populated when dayInWeek=SPECIFIC_DAY_IN_MONTH or yearlyRecurrenceType=SPECIFIC_DAY_IN_MONTH.", example = "")
  private Integer dayInMonth;

  @Schema(description = "Day in week. Populated when monthlyRecurrenceType=WEEKDAY_IN_MONTH or yearlyRecurrenceType=WEEKDAY_IN_MONTH.", implementation = DaysEnum.class, example = "SATURDAY")
  private DaysEnum dayInWeek;

  @Schema(description = "Every how many weeks. Populated when repeatType=WEEK.", example = "3")
  private Integer weekEvery;

  @Schema(description = "Play on monday. Populated when repeatType=WEEK.", example = "true")
  private Boolean onMon;

  @Schema(description = "Play on tuesday. Populated when repeatType=WEEK.", example = "false")
  private Boolean onTue;

  @Schema(description = "Play on wednesday. Populated when repeatType=WEEK.", example = "true")
  private Boolean onWed;

  @Schema(description = "Play on thursday. Populated when repeatType=WEEK.", example = "false")
  private Boolean onThu;

  @Schema(description = "Play on friday. Populated when repeatType=WEEK.", example = "true")
  private Boolean onFri;

  @Schema(description = "Play on saturday. Populated when repeatType=WEEK.", example = "false")
  private Boolean onSat;

  @Schema(description = "Play on sunday. Populated when repeatType=WEEK.", example = "true")
  private Boolean onSun;

  @Schema(description = "Play on holiday. Populated when repeatType=WEEK.", example = "false")
  private Boolean onHol;

  @Schema(description = "Type of repetition for month. Populated when repeatType=MONTH.", implementation = MonthlyRecurrenceEnum.class, example = "WEEKDAY_IN_MONTH")
  private MonthlyRecurrenceEnum monthlyRecurrenceType;

  @Schema(description = "Every how many months. Populated when repeatType=MONTH.", example = "2")
  private Integer monthEvery;

  @Schema(description = "Which week in month. Populated when monthlyRecurrenceType=WEEKDAY_IN_MONTH.", implementation = WeekInMonthEnum.class, example = "LAST")
  private WeekInMonthEnum monthlyWeekInMonth;

  @Schema(description = "Type of repetition for year. Populated when repeatType=YEAR.", implementation = YearlyRecurrenceEnum.class, example = "SPECIFIC_DAY_IN_MONTH")
  private YearlyRecurrenceEnum yearlyRecurrenceType;

  @Schema(description = "Every how many years. Populated when repeatType=YEAR.", example = "3")
  private Integer yearEvery;

  @Schema(description = "Which week in month. Populated when yearlyRecurrenceType=WEEKDAY_IN_MONTH.", implementation = WeekInMonthEnum.class, example = "WEEK_1")
  private WeekInMonthEnum yearlyWeekInMonth;

  @Schema(description = "Which month. Populated when repeatType=YEAR.", implementation = MonthsEnum.class, example = "JUNE")
  private MonthsEnum month;

  /**
   * Nothing in this class relates colorId and colorHex, so either, both or neither may arrive
   * filled.
   */
  @Schema(description = "Id of color as returned by /webapi/v1/colors", example = "1")
  private Integer colorId;

  @Schema(description = "Hex of color", example = "")
  private String colorHex;

  /**
   * READ_ONLY shapes only the generated schema. No check in this class rejects a value sent on
   * input.
   */
  @Schema(description = "Nearest upcoming event data", example = "", accessMode = Schema.AccessMode.READ_ONLY)
  private EventJson nearestUpcomingEvent;

  /**
   * Boolean wrapper, so an absent property leaves null rather than false.
   */
  @Schema(description = "Start event automatically", example = "true")
  private Boolean autostart;

  /**
   * Sets the number of sources a category allows. For example, an ANNOUNCEMENT with two sources
   * yields size 2, which fails.
   */
  @AssertTrue(message = "Invalid number of sources. There can only be one source for category ANNOUNCEMENT and sources cannot be empty.")
  private boolean isCategorySourcesValid() {
    // A null sources list throws here instead of being reported as a violation.
    if (NetspkEAamSourceCategory.ANNOUNCEMENT.equals(category)) {
      // ANNOUNCEMENT needs exactly one source: zero or two both fail.
      return sources.size() == 1;
    } else {
      // Every other category, MUSIC included, needs at least one source of any count.
      return !sources.isEmpty();
    }
  }

  /**
   * Together with isSourceIdValid, this requires each source to name exactly one of a library item
   * or a sourceId.
   */
  @AssertTrue(message = "Only one of sourceId or libraryItemId might be filled.")
  private boolean isSourcesValid() {
    // Fails as soon as any source has both set. A source with neither set passes here and is
    // caught by isSourceIdValid.
    return sources.stream().noneMatch(source -> source.getLibraryItem() != null && source.getSourceId() != null);
  }

  /**
   * Rejects a source that carries neither reference, so it cannot reach the scheduler empty.
   */
  @AssertTrue(message = "Missing sourceId")
  private boolean isSourceIdValid() {
    for (SchedulerSourceJson source : sources) {
      if (source.getLibraryItem() == null && source.getSourceId() == null) {
        // The first source lacking both references decides the result, and later sources are not
        // examined.
        return false;
      }
    }
    return true;
  }

  /**
   * Checks only specificTimes. The rule for announcements differs from the rule for all other
   * categories.
   */
  @AssertTrue(message = "Invalid time")
  private boolean isTimevalid() {
    if (NetspkEAamSourceCategory.ANNOUNCEMENT.equals(category)) {
      // Announcements take start times only, so any entry with an end time fails. An empty list
      // passes because allMatch on an empty stream is true.
      return specificTimes.stream().allMatch(timeJson -> timeJson.getEndTime() == null);
    }

    // For other categories, a null end time is allowed, but a present one must be strictly after
    // the start. For example, 10:30 to 11:30 passes, while 10:30 to 10:30 fails.
    if (!specificTimes.isEmpty()) {
      for (SpecificTimeJson timeJson : specificTimes) {
        if (timeJson.getEndTime() != null && !timeJson.getEndTime().isAfter(timeJson.getStartTime())) {
          return false;
        }
      }
    }
    return true;
  }

  /**
   * MUSIC sources may not reference library items. Combined with isSourceIdValid and
   * isSourcesValid, each music source must therefore use a sourceId.
   */
  @AssertTrue(message = "Not valid sources for MUSIC event")
  private boolean isMusicSourcesValid() {
    if (NetspkEAamSourceCategory.MUSIC.equals(category)) {
      // An empty source list passes here, but isCategorySourcesValid already rejects it.
      return sources.stream().allMatch(source -> source.getLibraryItem() == null);
    }
    return true;
  }
}
