/*
 * Streaming settings of the server: the address type name and the multicast range.
 */
package com.dortedex.aam.admin.api.json;

import io.swagger.v3.oas.annotations.media.Schema;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * Streaming settings of the server.
 */
@Getter
@Setter
@NoArgsConstructor
public class GlobalServerJson {

    @Schema(example = "Streaming interface", description = "Name of the address type")
    private String addrTypeName;

    /**
     * The range is one string with the first and last address joined by a dash.
     */
    @Schema(example = "239.0.0.1-239.0.0.255", description = "Multicast address range")
    private String mcastRange;
}
