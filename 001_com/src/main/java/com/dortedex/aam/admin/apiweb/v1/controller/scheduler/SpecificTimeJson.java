/*
 * JSON body for clock-time schedulers. Both times are read and written as 24-hour HH:mm strings,
 * so any seconds are dropped on output.
 */
package com.dortedex.aam.admin.apiweb.v1.controller.scheduler;

import com.fasterxml.jackson.annotation.JsonFormat;

import io.swagger.v3.oas.annotations.media.Schema;

import java.time.LocalTime;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * Start and optional end of a scheduler on the clock, written as "HH:mm".
 */
@Getter
@Setter
@NoArgsConstructor
public class SpecificTimeJson {

    /**
     * A value such as "10:30" parses to LocalTime 10:30, but "10:30:15" does not match the pattern
     * and is not read.
     */
    @JsonFormat(shape = JsonFormat.Shape.STRING, pattern = "HH:mm")
    @Schema(type = "string", example = "10:30", description = "Start time")
    private LocalTime startTime;

    @JsonFormat(shape = JsonFormat.Shape.STRING, pattern = "HH:mm")
    @Schema(type = "string", example = "11:30", description = "End time, not for ANNOUNCEMENT")
    private LocalTime endTime;
}
