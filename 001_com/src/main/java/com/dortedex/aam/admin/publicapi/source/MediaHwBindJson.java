/*
 * Lombok bean for one binding between a source and media hardware. It gives both the identifiers
 * and the display names of the hardware and its node, so a client needs no further lookup.
 */
package com.dortedex.aam.admin.publicapi.source;

import io.swagger.v3.oas.annotations.media.Schema;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * Public API binding of a source to media hardware on a node. IDs are strings.
 */
@Getter
@Setter
@NoArgsConstructor
public class MediaHwBindJson {

    @Schema(example = "1", description = "ID of media HW")
    private String mediaHwId;

    @Schema(example = "Line in", description = "Name of media HW")
    private String mediaHwName;

    @Schema(example = "1", description = "ID of node")
    private String nodeId;

    @Schema(example = "Node1", description = "Name of node")
    private String nodeName;
}
