/*
 * Read model of the automatic update check: its period, when it last ran and any newer version it
 * found.
 */
package com.dortedex.aam.admin.api.json;

import io.swagger.v3.oas.annotations.media.Schema;

import java.time.LocalDateTime;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * State of the automatic update check.
 */
@Getter
@Setter
@NoArgsConstructor
public class AutoUpdateStatus {

    @Schema(example = "7", description = "Check period in days, 0 means off")
    private Integer checkPeriod;

    /**
     * LocalDateTime carries no zone, so it is server local time.
     */
    @Schema(description = "Time of the last check")
    private LocalDateTime lastCheck;

    @Schema(example = "1.2.3", description = "Newer version found by the last check, null when none")
    private String availableVersion;
}
