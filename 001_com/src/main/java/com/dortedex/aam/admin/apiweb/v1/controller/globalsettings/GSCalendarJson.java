/*
 * Holds calendar settings: the first day of the week and the lifetime of the session queue.
 */
package com.dortedex.aam.admin.apiweb.v1.controller.globalsettings;

import io.swagger.v3.oas.annotations.media.Schema;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * Calendar settings.
 */
@Getter
@Setter
@NoArgsConstructor
public class GSCalendarJson {

    /**
     * The example 1 gives the numeric form, but the schema does not say which day each number
     * means.
     */
    @Schema(example = "1", description = "First day of the week")
    private Integer startingDay;

    @Schema(example = "60", description = "Lifetime of the session queue")
    private Integer queueTimeout;
}
