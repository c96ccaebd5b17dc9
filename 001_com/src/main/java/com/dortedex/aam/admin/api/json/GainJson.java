/*
 * Gain of a source with the bounds it may move within.
 */
package com.dortedex.aam.admin.api.json;

import io.swagger.v3.oas.annotations.media.Schema;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * Gain of a source with its allowed range.
 */
@Getter
@Setter
@NoArgsConstructor
public class GainJson {

    @Schema(example = "0", description = "Current gain")
    private Integer currentGain;

    /**
     * READ_ONLY shapes only the OpenAPI schema; Jackson still binds minGain and maxGain if a
     * client sends them.
     */
    @Schema(example = "-96", description = "Lowest gain", accessMode = Schema.AccessMode.READ_ONLY)
    private Integer minGain;

    @Schema(example = "0", description = "Highest gain", accessMode = Schema.AccessMode.READ_ONLY)
    private Integer maxGain;
}
