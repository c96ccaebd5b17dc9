/*
 * One source taking part in an event, with its priority, its priority group and whether it is
 * playing.
 */
package com.dortedex.aam.admin.api.json;

import cz.nn.netspeaker.common.gen.enums.NetspkEAamSourceType;

import io.swagger.v3.oas.annotations.media.Schema;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * Source of an event.
 */
@Getter
@Setter
@NoArgsConstructor
public class EventSourceJson {

    @Schema(example = "1", description = "ID of source")
    private Integer sourceId;

    @Schema(example = "Source1", description = "Name of source")
    private String sourceName;

    @Schema(example = "PLAYLIST", description = "Type of source")
    private NetspkEAamSourceType sourceType;

    /**
     * Raw stored priority. SourcePriorityGroup.priorityGroup maps it to its group; for example,
     * 15000 falls in MEDIUM.
     */
    @Schema(example = "100", description = "Priority of the source")
    private Integer priority;

    @Schema(example = "LOW", description = "Priority group of the source")
    private SourcePriorityGroup priorityGroup;

    /**
     * Primitive, so it is false unless set.
     */
    @Schema(example = "true", description = "True when the source plays in the event")
    private boolean active;

    /**
     * Filled only for PLAYFILE sources, so it may be null.
     */
    @Schema(description = "File played, only for PLAYFILE sources")
    private LibraryItemJson libraryItem;
}
