/*
 * Sink with its device, output gain and the zones it is assigned to.
 */
package com.dortedex.aam.admin.api.json;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.List;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * Sink with the zones it is assigned to.
 */
@Getter
@Setter
@NoArgsConstructor
public class SinkJson {

    @Schema(example = "1", description = "ID of sink")
    private Integer id;

    @Schema(example = "Sink1", description = "Name of sink")
    private String name;

    /**
     * ID of the owning device, not its MAC address.
     */
    @Schema(example = "1", description = "ID of the device of the sink")
    private Integer deviceId;

    @Schema(example = "-100", description = "Output gain of the sink")
    private Integer outputGain;

    /**
     * One entry per zone, each with its path, so a sink in several zones lists each of them.
     */
    @Schema(description = "Zones the sink is assigned to, with their paths")
    private List<ZoneBriefJson> zones;
}
