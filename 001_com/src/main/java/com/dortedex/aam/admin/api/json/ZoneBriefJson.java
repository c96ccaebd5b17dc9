/*
 * Holds a zone together with its chain of parent zones. The chain reuses this same type, so each
 * parent carries its own id, name and type.
 */
package com.dortedex.aam.admin.api.json;

import cz.nn.netspeaker.common.gen.enums.NetspkEAamZoneType;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.List;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * Zone with its physical parents.
 */
@Getter
@Setter
@NoArgsConstructor
public class ZoneBriefJson {

    @Schema(example = "1", description = "ID of zone")
    private Integer id;

    @Schema(example = "Zone 1", description = "Name of zone")
    private String name;

    @Schema(example = "PHYSICAL", description = "Type of zone")
    private NetspkEAamZoneType type;

    /**
     * The first element is the direct parent and the last is the root. For zone C under B under A,
     * the path of C is [B, A].
     */
    @Schema(description = "Parents, from the direct parent up to the root")
    private List<ZoneBriefJson> path;
}
