/*
 * Zone reference with only an id and a name. Both are boxed, so either one stays null when the
 * JSON or the caller leaves it out.
 */
package com.dortedex.aam.admin.apiweb.v1.controller.sipmic;

import io.swagger.v3.oas.annotations.media.Schema;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * Zone id and name.
 */
@Getter
@Setter
@NoArgsConstructor
public class ZoneShortInfoJson {

    @Schema(example = "1", description = "ID of zone")
    private Integer id;

    @Schema(example = "Zone 1", description = "Name of zone")
    private String name;
}
