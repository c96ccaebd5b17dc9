/*
 * Request body that switches a target's audio on or off.
 */
package com.dortedex.aam.admin.operationalapi.targets;

import io.swagger.v3.oas.annotations.media.Schema;

import lombok.Getter;
import lombok.Setter;

/**
 * Change of a target.
 */
@Schema(description = "Targets modify object")
@Getter
@Setter
public class TargetsModify {

    /**
     * A primitive boolean, so it is false unless set.
     */
    @Schema(description = "Indicates if a target should play audio.", example = "true", requiredMode = Schema.RequiredMode.REQUIRED)
    boolean enabled;
}
