/*
 * Binding of a source to one piece of media hardware on one node, with IDs and names of both.
 */
package com.dortedex.aam.admin.api.json;

import io.swagger.v3.oas.annotations.media.Schema;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * Binding of a source to media hardware on a node.
 */
@Getter
@Setter
@NoArgsConstructor
public class MediaHwBindJson {

    /**
     * IDs and names travel together, so clients need no extra lookup to show them.
     */
    @Schema(example = "1", description = "ID of media HW")
    private Integer mediaHwId;

    @Schema(example = "Line in", description = "Name of media HW")
    private String mediaHwName;

    @Schema(example = "1", description = "ID of node")
    private Integer nodeId;

    @Schema(example = "Node1", description = "Name of node")
    private String nodeName;
}
