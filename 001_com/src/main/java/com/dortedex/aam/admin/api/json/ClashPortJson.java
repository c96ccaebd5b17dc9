/*
 * Describes a port range already held by some owner, reported when a requested port collides with
 * it.
 */
package com.dortedex.aam.admin.api.json;

import cz.nn.netspeaker.common.gen.enums.NetspkEAamPortOwner;

import io.swagger.v3.oas.annotations.media.Schema;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * Port already held by another owner.
 */
@Getter
@Setter
@NoArgsConstructor
public class ClashPortJson {

    @Schema(description = "ID of the owner of the port")
    private Integer ownerId;

    @Schema(description = "Type of the owner of the port")
    private NetspkEAamPortOwner portOwner;

    @Schema(example = "5060", description = "First port")
    private Integer port;

    /**
     * Together with port it spans port to port + range - 1. For example, 5060 with range 2 covers
     * 5060 and 5061.
     */
    @Schema(example = "1", description = "Number of ports")
    private Integer range;
}
