/*
 * Selects which sink statistic counters to reset.
 */
package com.dortedex.aam.admin.api.json;

import io.swagger.v3.oas.annotations.media.Schema;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * Sink statistic counters to reset to 0.
 */
@Getter
@Setter
@NoArgsConstructor
public class ResetSinkstatJson {

    @Schema(example = "true", description = "Reset average delay")
    private boolean resetAvrDelay;

    @Schema(example = "true", description = "Reset correction")
    private boolean resetCorrection;

    @Schema(example = "true", description = "Reset overrun")
    private boolean resetOverrun;

    @Schema(example = "true", description = "Reset lost")
    private boolean resetLost;

    @Schema(example = "true", description = "Reset resync")
    private boolean resetResync;

    @Schema(example = "true", description = "Reset rx")
    private boolean resetRx;

    @Schema(example = "true", description = "Reset underrun")
    private boolean resetUnderrun;
}
