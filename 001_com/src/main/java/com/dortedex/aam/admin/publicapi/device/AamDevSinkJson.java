/*
 * Lombok bean describing one device sink for the public API: its identifier, its output gain, the
 * stream it receives and the zones it belongs to, each zone given briefly with its path.
 */
package com.dortedex.aam.admin.publicapi.device;

import com.dortedex.aam.admin.api.json.ZoneBriefJson;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.List;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * Public API sink of a device. The ID is a string.
 */
@Getter
@Setter
@NoArgsConstructor
public class AamDevSinkJson {

    @Schema(example = "1", description = "ID of sink")
    private String id;

    @Schema(example = "true", description = "True when the sink is assigned to a zone")
    private boolean inZone;

    /**
     * Boxed, so a sink without a gain value is sent as null rather than 0.
     */
    @Schema(example = "-100", description = "Output gain of the sink")
    private Integer outputGain;

    @Schema(example = "239.0.0.1:5004", description = "Stream the sink plays")
    private String stream;

    @Schema(description = "Zones of the sink with their paths")
    private List<ZoneBriefJson> zones;
}
