/*
 * Carries a light profile for the operational API: which LED group it drives, its pattern and
 * colours, its intensity and speed, and how long it lasts. Every property is marked read-only in
 * the OpenAPI schema, so clients see it in responses only. The bean-validation constraints apply
 * only where an instance is actually validated. FieldNameConstants adds a nested Fields class that
 * holds the property names as string constants.
 */
package com.dortedex.aam.admin.operationalapi.visualprofiles;

import cz.nn.netspeaker.common.gen.enums.DevEAxisLightColour;
import cz.nn.netspeaker.common.gen.enums.DevEAxisLightPattern;
import cz.nn.netspeaker.common.gen.enums.DevEAxisLightType;

import io.swagger.v3.oas.annotations.media.Schema;

import javax.validation.constraints.Max;
import javax.validation.constraints.Min;
import javax.validation.constraints.NotEmpty;

import java.util.Set;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.FieldNameConstants;

@Getter
@Setter
@FieldNameConstants
public class LightProfileApiJson {
    @Schema(description = "Id of light profile", example = "43", accessMode = Schema.AccessMode.READ_ONLY)
    private Long id;
    @Schema(description = "Name of light profile", example = "Normal announcement", accessMode = Schema.AccessMode.READ_ONLY)
    private String name;
    @Schema(description = "Description of light profile", example = "Visual profile for normal announcements", accessMode = Schema.AccessMode.READ_ONLY)
    private String description;
    @Schema(description = "The type of LED this light profile is using. This value indicates whether the profile " +
            "controls the audio LEDs (used to indicate audio status like recording) or signaling LEDs (used for " +
            "attention-calling alerts).",
            example = "SIGNALING",
            accessMode = Schema.AccessMode.READ_ONLY)
    private DevEAxisLightType type;
    @Schema(description = "Light pattern", example = "BLINK", implementation = DevEAxisLightPattern.class, accessMode = Schema.AccessMode.READ_ONLY)
    private DevEAxisLightPattern pattern;
    /**
     * NotEmpty rejects both a null and an empty set, so a valid profile names at least one colour.
     * Because this is a Set, the same colour cannot be listed twice.
     */
    @Schema(description = "Set of colors for strobe", implementation = DevEAxisLightColour[].class, accessMode = Schema.AccessMode.READ_ONLY)
    @NotEmpty
    private Set<DevEAxisLightColour> colors;
    /**
     * Min and Max let null through, so a missing intensity passes validation. A present value must
     * lie in the range 1 to 5 inclusive.
     */
    @Schema(description = "Intensity of lights. 0 - the lowest, 5 - the highest", example = "3", accessMode = Schema.AccessMode.READ_ONLY)
    @Min(1)
    @Max(5)
    private Integer intensity;
    @Schema(description = "Speed of strobe. 0 - the slowest, 5 - the fastest", example = "3", accessMode = Schema.AccessMode.READ_ONLY)
    @Min(1)
    @Max(5)
    private Integer speed;
    @Schema(description = """
            If true, the light duration is synchronized with the audio playback, meaning the strobe will disappear when the audio finishes.\s\
            If false, the strobe duration is controlled by duration.""",
            example = "true",
            accessMode = Schema.AccessMode.READ_ONLY)
    private Boolean audioSync;
    /**
     * Bounded to 1 to 30 seconds when present. Per the audioSync description, it governs the
     * strobe only when audioSync is false.
     */
    @Schema(description = "Strobe time (s)", accessMode = Schema.AccessMode.READ_ONLY)
    @Min(1)
    @Max(30)
    private Integer duration;
}
