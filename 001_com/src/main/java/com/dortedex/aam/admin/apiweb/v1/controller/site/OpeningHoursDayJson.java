/*
 * One day of opening hours as two HH:mm strings, e.g.
 * {"openingTime":"08:00","closingTime":"20:00"}. The class holds no checks of its own, neither on
 * the order of the two times nor on one of them being null alone.
 */
package com.dortedex.aam.admin.apiweb.v1.controller.site;

import com.fasterxml.jackson.annotation.JsonFormat;

import io.swagger.v3.oas.annotations.media.Schema;

import java.time.LocalTime;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * Opening and closing time of one day, written as "HH:mm". Both null means closed all day.
 */
@Getter
@Setter
@NoArgsConstructor
public class OpeningHoursDayJson {

    @JsonFormat(shape = JsonFormat.Shape.STRING, pattern = "HH:mm")
    @Schema(type = "string", example = "08:00", description = "Opening time")
    private LocalTime openingTime;

    @JsonFormat(shape = JsonFormat.Shape.STRING, pattern = "HH:mm")
    @Schema(type = "string", example = "20:00", description = "Closing time")
    private LocalTime closingTime;
}
