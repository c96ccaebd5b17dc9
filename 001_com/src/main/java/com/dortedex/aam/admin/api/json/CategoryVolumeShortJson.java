/*
 * Volume setting of one source category: a gain offset and a three-state mute.
 */
package com.dortedex.aam.admin.api.json;

import cz.nn.netspeaker.common.gen.enums.NetspkEAamDefaultBool;

import io.swagger.v3.oas.annotations.media.Schema;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * Volume of one source category.
 */
@Getter
@Setter
@NoArgsConstructor
public class CategoryVolumeShortJson {

    @Schema(example = "-50", description = "Gain offset")
    private Integer gainOffset;

    /**
     * Three states, so DEFAULT can defer to an inherited setting instead of forcing true or false.
     */
    @Schema(example = "TRUE", description = "Whether the category is muted, possible values: DEFAULT, FALSE, TRUE")
    private NetspkEAamDefaultBool muted;
}
