/*
 * Content zone as the public API sees it. IDs are strings and the enabled flag is nullable, so
 * clients can leave it to the default.
 */
package com.dortedex.aam.admin.api.json;

import cz.nn.netspeaker.common.gen.enums.NetspkEAamZoneType;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.Set;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * Public API content zone. IDs are strings.
 */
@Getter
@Setter
@NoArgsConstructor
public class ContentZoneJson {

    @Schema(example = "1257", description = "ID of the zone")
    private String id;

    @Schema(example = "Content zone XMas", description = "Name of the zone")
    private String name;

    @Schema(example = "CONTENT", description = "Type of the zone")
    private NetspkEAamZoneType type;

    /**
     * Boxed, so that three states are possible: true, false and null for the default.
     */
    @Schema(example = "true", description = "Whether the zone is enabled; null means default")
    private Boolean enabled;

    /**
     * A Set, so repeated IDs in the input collapse into one.
     */
    @Schema(example = "[\"1\"]", description = "IDs of the assigned physical zones")
    private Set<String> physicalZoneIds;
}
