/*
 * Holds a zone's id, name and type, without the parent chain that ZoneBriefJson carries.
 */
package com.dortedex.aam.admin.api.json;

import cz.nn.netspeaker.common.gen.enums.NetspkEAamZoneType;

import io.swagger.v3.oas.annotations.media.Schema;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * Zone id, name and type.
 */
@Getter
@Setter
@NoArgsConstructor
public class ZoneShortJson {

    @Schema(example = "1", description = "ID of zone")
    private Integer id;

    @Schema(example = "Zone 1", description = "Name of zone")
    private String name;

    @Schema(example = "PHYSICAL", description = "Type of zone")
    private NetspkEAamZoneType type;
}
