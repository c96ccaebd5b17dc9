/*
 * Describes one source assignment in a listing across all zones and device sinks. It combines the
 * link, its source, the zone it targets and its position in the priority order, along with counts
 * of what hangs off the assignment.
 */
package com.dortedex.aam.admin.api.json;

import cz.nn.netspeaker.common.gen.enums.NetspkEAamZoneType;

import io.swagger.v3.oas.annotations.media.Schema;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * Source assigned to a zone or a device sink, listed over all zones in priority order.
 */
@Getter
@Setter
@NoArgsConstructor
public class ZoneSourceGlobJson {

    @Schema(example = "1", description = "ID of the zone source")
    private String id;

    @Schema(example = "2", description = "ID of the source")
    private String sourceId;

    /**
     * Copied out for listing, next to the full source object below.
     */
    @Schema(example = "Source1", description = "Name of the source")
    private String sourceName;

    @Schema(description = "The source")
    private SourceJson source;

    /**
     * A null zoneId together with a null zoneName marks an assignment to a device sink rather than
     * to a zone.
     */
    @Schema(example = "3", description = "ID of the zone, null for a device sink")
    private String zoneId;

    @Schema(example = "Zone 1", description = "Name of the zone, null for a device sink")
    private String zoneName;

    @Schema(example = "CONTENT", description = "Type of the zone")
    private NetspkEAamZoneType zoneType;

    @Schema(example = "100", description = "Priority")
    private Integer priority;

    @Schema(example = "LOW", description = "Priority group")
    private SourcePriorityGroup priorityGroup;

    /**
     * Links each entry to its neighbour within the same priority group. The top entry of a group
     * presumably has no preceding id.
     */
    @Schema(example = "4", description = "ID of the zone source just above in the same priority group")
    private String precedingId;

    /**
     * This count and ctrlsCount are primitive longs, so they read 0 when unset instead of null.
     */
    @Schema(example = "0", description = "Number of schedulers of the zone source")
    private long schedsCount;

    @Schema(example = "0", description = "Number of accessory controls of the zone source")
    private long ctrlsCount;
}
