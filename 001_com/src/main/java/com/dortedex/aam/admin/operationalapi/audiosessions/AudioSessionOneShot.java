/*
 * Request body for a one-shot playback. It names the targets, an optional priority group and
 * client id, and one AudioSessionPlayFile holding the ordered files. The fields are
 * package-private and reached through the Lombok getters and setters.
 */
package com.dortedex.aam.admin.operationalapi.audiosessions;

import static io.swagger.v3.oas.annotations.media.Schema.RequiredMode.NOT_REQUIRED;
import static io.swagger.v3.oas.annotations.media.Schema.RequiredMode.REQUIRED;

import com.dortedex.aam.admin.api.json.SourcePriorityGroup;

import io.swagger.v3.oas.annotations.media.ArraySchema;
import io.swagger.v3.oas.annotations.media.Schema;

import java.util.List;

import lombok.Getter;
import lombok.Setter;

/**
 * One-shot playback: a temporary session with its targets and the files to play in it.
 */
@Getter
@Setter
@Schema(description = "One-shot playback object.")
public class AudioSessionOneShot {

    /**
     * Each id carries its TargetType prefix, e.g. zon_1 for a zone and dev_15 for a device.
     */
    @ArraySchema(arraySchema = @Schema(description = "The targets of the audio session.", example = "[\"zon_1\",\"dev_15\"]"),
            schema = @Schema(requiredMode = REQUIRED))
    List<String> targets;

    /**
     * Held as a String, not a SourcePriorityGroup; the schema points at that enum for its allowed
     * values, and LOW is the documented default when absent.
     */
    @Schema(description = "Priority group of the audio session.", example = "HIGH", implementation = SourcePriorityGroup.class,
            defaultValue = "LOW", requiredMode = NOT_REQUIRED)
    String prio;

    /**
     * Optional and chosen by the client.
     */
    @Schema(description = "Id given by the client to the audio session.", requiredMode = NOT_REQUIRED)
    String customId;

    /**
     * A single object that itself holds the ordered list of file ids and the repeat count.
     */
    @Schema(description = "Files to play.", requiredMode = REQUIRED)
    AudioSessionPlayFile files;
}
