/*
 * Source of a scheduler, given either as an existing source ID or as a library file to play, plus
 * its priority group.
 */
package com.dortedex.aam.admin.api.json;

import cz.nn.netspeaker.common.gen.enums.NetspkEAamSourceType;

import io.swagger.v3.oas.annotations.media.Schema;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * Source of a scheduler: an existing source by id, or a library file to play.
 */
@Getter
@Setter
@NoArgsConstructor
public class SchedulerSourceJson {

    /**
     * This class doesn't enforce the either-or rule; both fields can be set or both left null.
     */
    @Schema(example = "1", description = "ID of source. Either sourceId or libraryItem is filled.")
    private Integer sourceId;

    @Schema(description = "Library file to play. Either sourceId or libraryItem is filled.")
    private LibraryItemJson libraryItem;

    @Schema(example = "LOW", description = "Priority group of the source")
    private SourcePriorityGroup priorityGroup;

    /**
     * READ_ONLY affects only the schema.
     */
    @Schema(example = "PLAYFILE", description = "Type of source", accessMode = Schema.AccessMode.READ_ONLY)
    private NetspkEAamSourceType sourceType;

    /**
     * Leaves sourceType null; the no-args constructor and setters serve JSON binding.
     */
    public SchedulerSourceJson(Integer sourceId, LibraryItemJson libraryItem, SourcePriorityGroup priorityGroup) {
        this.sourceId = sourceId;
        this.libraryItem = libraryItem;
        this.priorityGroup = priorityGroup;
    }
}
