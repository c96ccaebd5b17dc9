/*
 * Request body for a partial update of a volume controller. Both fields are nullable wrapper types
 * and both are marked as not required.
 */
package com.dortedex.aam.admin.operationalapi.volumeControllers;

import io.swagger.v3.oas.annotations.media.Schema;

import lombok.Getter;
import lombok.Setter;

@Schema(description = "Volume controller patch object")
@Getter
@Setter
public class VolumeControllerPatch {
    @Schema(
            description = "The current volume offset, range [-100,+100]",
            nullable = true,
            defaultValue = "null",
            example = "-5.33",
            minimum = "-100",
            maximum = "100",
            requiredMode = Schema.RequiredMode.NOT_REQUIRED)
    Double volumeOffset;

    @Schema(
            description = "Mutes all audio streams received by this destination.",
            nullable = true,
            defaultValue = "null",
            requiredMode = Schema.RequiredMode.NOT_REQUIRED)
    Boolean muted;
}
