/*
 * Lombok bean with the gain offset and mute state of one source category; it is the value type of
 * the per-category volume map in SiteVolumesJson.
 */
package com.dortedex.aam.admin.publicapi.site;

import io.swagger.v3.oas.annotations.media.Schema;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * Public API volume of one source category; muted is left out (null) when it is the default.
 */
@Getter
@Setter
@NoArgsConstructor
public class CategoryVolumeShortJson {

    @Schema(example = "-50", description = "Gain offset")
    private Integer gainOffset;

    @Schema(example = "true", description = "Whether the category is muted; null means default")
    private Boolean muted;
}
