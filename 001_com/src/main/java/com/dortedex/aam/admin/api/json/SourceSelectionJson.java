/*
 * Carries one source-to-content-zone link for the public API as a mutable bean, with its ids kept
 * as strings. Lombok generates the getters, setters and the no-argument constructor that JSON
 * binding uses.
 */
package com.dortedex.aam.admin.api.json;

import io.swagger.v3.oas.annotations.media.Schema;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * Public API source of a content zone. IDs are strings.
 */
@Getter
@Setter
@NoArgsConstructor
public class SourceSelectionJson {

    /**
     * The id of the link row itself, as distinct from sourceId, which names the source that the
     * link points to.
     */
    @Schema(example = "1", description = "ID of the zone source")
    private String id;

    @Schema(example = "2", description = "ID of the source")
    private String sourceId;

    @Schema(example = "1257", description = "ID of the content zone")
    private String contentZoneId;

    @Schema(example = "LOW", description = "Priority group")
    private SourcePriorityGroup priorityGroup;

    @Schema(example = "true", description = "Whether the source is enabled; null means default")
    private Boolean enabled;

    @Schema(example = "false", description = "Whether the source is muted; null means default")
    private Boolean muted;

    /**
     * This field is a nullable Boolean like enabled and muted, but its schema gives no meaning for
     * null.
     */
    @Schema(example = "false", description = "Whether the source is queueable")
    private Boolean queueable;
}
