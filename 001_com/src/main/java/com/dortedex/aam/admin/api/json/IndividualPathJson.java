/*
 * One step of a physical zone path: a zone ID and its name.
 */
package com.dortedex.aam.admin.api.json;

import io.swagger.v3.oas.annotations.media.Schema;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * One zone of a physical zone path.
 */
@Getter
@Setter
@NoArgsConstructor
@EqualsAndHashCode
public class IndividualPathJson {

    @Schema(example = "1", description = "ID of zone")
    private Integer zoneId;

    @Schema(example = "Zone 1", description = "Name of zone")
    private String name;
}
