/*
 * Wraps the server's current local date and time for the API.
 */
package com.dortedex.aam.admin.api.json;

import io.swagger.v3.oas.annotations.media.Schema;

import java.time.LocalDateTime;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * Current time of the server.
 */
@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
public class LocalDateTimeJson {

    /**
     * Without zone or offset, the value is the server's wall-clock time.
     */
    @Schema(example = "2021-12-30T10:30:00", description = "Local date and time of the server")
    private LocalDateTime localDateTime;
}
