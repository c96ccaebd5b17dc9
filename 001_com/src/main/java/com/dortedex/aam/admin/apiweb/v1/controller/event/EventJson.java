/*
 * Carries one event between the web API and its callers as a JSON body, with Lombok generating the
 * getters, setters and no-argument constructor that Jackson binds through. Bean Validation checks
 * it through the field constraints and the class-level EventTimes constraint, so it runs on the
 * whole object. The from and to values are read and written as strings of year-month-day, a
 * literal T, then hours and minutes, with no seconds part. Fields marked READ_ONLY are flagged
 * only in the generated API schema.
 */
package com.dortedex.aam.admin.apiweb.v1.controller.event;

import static io.swagger.v3.oas.annotations.media.Schema.AccessMode.READ_ONLY;

import com.dortedex.aam.admin.api.json.EventSourceJson;
import com.dortedex.aam.admin.validation.annotation.ColorExists;
import com.dortedex.aam.admin.validation.annotation.EventTimes;
import com.fasterxml.jackson.annotation.JsonFormat;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.fasterxml.jackson.datatype.jsr310.deser.LocalDateTimeDeserializer;
import com.fasterxml.jackson.datatype.jsr310.ser.LocalDateTimeSerializer;

import cz.nn.netspeaker.common.gen.enums.NetspkEAamSourceCategory;

import io.swagger.v3.oas.annotations.media.ArraySchema;
import io.swagger.v3.oas.annotations.media.Schema;

import java.time.LocalDateTime;
import java.util.List;

import javax.validation.Valid;
import javax.validation.constraints.NotBlank;
import javax.validation.constraints.Pattern;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * Object with basic info about event.
 */
@Getter
@Setter
@NoArgsConstructor
@EventTimes
public class EventJson {
  /**
   * READ_ONLY here only shapes the generated API docs; the field still has an ordinary Lombok
   * setter like every other field.
   */
  @Schema(description = "Id of event", example = "11", accessMode = Schema.AccessMode.READ_ONLY)
  private Integer id;

  @Schema(description = "Id of zone", example = "12", accessMode = Schema.AccessMode.READ_ONLY)
  private Integer zoneId;

  @ArraySchema(schema =
  @Schema(accessMode = READ_ONLY, description = "Set of event sources",
          implementation = EventSourceJson.class))
  private List<@Valid EventSourceJson> sources;

  /**
   * Pointing the schema at the enum type lets the generated docs list its constants as the allowed
   * values.
   */
  @Schema(accessMode = READ_ONLY, description = "Category of sources",
          implementation = NetspkEAamSourceCategory.class)
  private NetspkEAamSourceCategory category;

  @Schema(description = "Id of event scheduler", example = "21", accessMode = Schema.AccessMode.READ_ONLY)
  private Integer schedulerId;

  @NotBlank
  @Schema(description = "Name of event", example = "Example event")
  private String name;

  /**
   * From which date and time, including.
   */
  @JsonDeserialize(using = LocalDateTimeDeserializer.class)
  @JsonSerialize(using = LocalDateTimeSerializer.class)
  @JsonFormat(shape = JsonFormat.Shape.STRING, pattern = "yyyy-MM-dd'T'HH:mm")
  @Schema(description = "From which date and time, including", example = "yyyy-MM-dd'T'HH:mm")
  private LocalDateTime from;

  /**
   * To which date and time, including.
   */
  @JsonDeserialize(using = LocalDateTimeDeserializer.class)
  @JsonSerialize(using = LocalDateTimeSerializer.class)
  @JsonFormat(shape = JsonFormat.Shape.STRING, pattern = "yyyy-MM-dd'T'HH:mm")
  @Schema(description = "To which date and time, including", example = "yyyy-MM-dd'T'HH:mm")
  private LocalDateTime to;

  /**
   * Event's color.
   */
  @ColorExists(required = false)
  @Schema(description = "Id of color", example = "1")
  private Integer colorId;

  /**
   * Hex code of color: #XXX or #XXXXXX.
   */
  @Schema(description = "Hex code of color", example = "#ef5350")
  @Pattern(regexp = "^#([A-Fa-f0-9]{6}|[A-Fa-f0-9]{3})$")
  private String colorHex;

  /**
   * No schema or validation annotation applies here, so the value is bound as sent and may stay
   * null.
   */
  private Boolean exception;

  /**
   * Name of scheduler.
   */
  @Schema(description = "Name of event scheduler", example = "Scheduler example", accessMode = Schema.AccessMode.READ_ONLY)
  private String schedulerName;

  /**
   * Id of scheduler color.
   */
  @Schema(description = "Id of event scheduler color", example = "21"
          , accessMode = Schema.AccessMode.READ_ONLY)
  private Integer schedulerColorId;

  @Schema(description = "Hex code of event scheduler color", example = "#ef5350"
          , accessMode = Schema.AccessMode.READ_ONLY)
  private String schedulerColorHex;

  /**
   * Event is not repeated.
   */
  @Schema(description = "True if event is not repeated", example = "#ef5350"
          , accessMode = Schema.AccessMode.READ_ONLY)
  private Boolean singleEvent;

  /**
   * True if event should start to play automatically.
   */
  @Schema(description = "True if event should start to play automatically"
          , accessMode = Schema.AccessMode.READ_ONLY)
  private Boolean autostart;
}
