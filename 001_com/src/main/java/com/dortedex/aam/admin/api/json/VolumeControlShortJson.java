/*
 * Pairs the id and name of a volume control for short listings.
 */
package com.dortedex.aam.admin.api.json;

import io.swagger.v3.oas.annotations.media.Schema;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * Volume control id and name.
 */
@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
public class VolumeControlShortJson {

    @Schema(example = "1", description = "ID of volume control")
    private Integer id;

    @Schema(example = "Volume 1", description = "Name of volume control")
    private String name;
}
