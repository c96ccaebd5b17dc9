/*
 * JSON view of a volume zone for the operational API, filled by
 * VolumeControllersUtil.transformToJson. Offsets are given in dB with decimals, while the zone
 * stores them in hundredths.
 */
package com.dortedex.aam.admin.operationalapi.volumeControllers;

import io.swagger.v3.oas.annotations.media.ArraySchema;
import io.swagger.v3.oas.annotations.media.Schema;

import java.util.List;

import lombok.Getter;
import lombok.Setter;

/**
 * A volume controller: a volume zone with the targets and content classes it controls.
 */
@Schema(description = "Volume controller object")
@Getter
@Setter
public class VolumeController {

    /**
     * The zone's numeric id as text, without any target prefix.
     */
    @Schema(description = "Unique volume controller id.", example = "156", requiredMode = Schema.RequiredMode.REQUIRED)
    String id;

    @Schema(description = "Volume controller nice name.", example = "Volume of first floor", requiredMode = Schema.RequiredMode.REQUIRED)
    String niceName;

    /**
     * dB converted from hundredths: a stored -533 becomes -5.33.
     */
    @Schema(description = "The current volume offset, range [-100,+100]", example = "-5.33")
    Double volumeOffset;

    /**
     * Null when the zone stores no minimum; the service then uses -100 as the lower bound.
     */
    @Schema(description = "Lowest volume offset allowed", example = "-100")
    Double minVolumeOffset;

    /**
     * Null when the zone stores no maximum; the service then uses +100 as the upper bound.
     */
    @Schema(description = "Highest volume offset allowed", example = "100")
    Double maxVolumeOffset;

    /**
     * False both when the zone stores false and when it stores no mute value.
     */
    @Schema(description = "Mutes all audio streams received by this destination.")
    Boolean muted;

    /**
     * Bound zones come first with zon_, then device sinks with dev_.
     */
    @ArraySchema(arraySchema = @Schema(description = "Targets controlled by this volume controller.", example = "[\"zon_1256\"]"))
    List<String> targets;

    /**
     * One entry per category row of the zone that has a category.
     */
    @ArraySchema(arraySchema = @Schema(description = "Content classes controlled by this volume controller."))
    List<VolumeControllerContentClass> contentClasses;
}
