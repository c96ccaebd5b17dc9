/*
 * A suggested port and how many ports it takes, built through the all-arguments constructor.
 */
package com.dortedex.aam.admin.api.json;

import io.swagger.v3.oas.annotations.media.Schema;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * Suggested port with the number of ports it takes.
 */
@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
public class PortJson {

    @Schema(example = "5004", description = "First port")
    private Integer port;

    @Schema(example = "1", description = "Number of ports")
    private Integer range;
}
