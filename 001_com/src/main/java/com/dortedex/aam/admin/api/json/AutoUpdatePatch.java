/*
 * Request body that sets how often, in days, the automatic update check runs.
 */
package com.dortedex.aam.admin.api.json;

import io.swagger.v3.oas.annotations.media.Schema;

import javax.validation.constraints.NotNull;
import javax.validation.constraints.PositiveOrZero;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * Change of the period of the automatic update check.
 */
@Getter
@Setter
@NoArgsConstructor
public class AutoUpdatePatch {

    /**
     * Under bean validation, null and negative values are rejected, while 0 passes and turns the
     * check off.
     */
    @NotNull
    @PositiveOrZero
    @Schema(example = "7", description = "Check period in days, 0 switches the check off")
    private Integer checkPeriod;
}
