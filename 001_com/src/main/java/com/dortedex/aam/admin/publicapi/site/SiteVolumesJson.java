/*
 * Lombok bean pairing a site identifier with a map from source category to that category's volume
 * entry, so one object carries all category volumes of a site.
 */
package com.dortedex.aam.admin.publicapi.site;

import cz.nn.netspeaker.common.gen.enums.NetspkEAamSourceCategory;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.Map;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * Public API volumes of one site, keyed by source category.
 */
@Getter
@Setter
@NoArgsConstructor
public class SiteVolumesJson {

    @Schema(example = "1", description = "ID of site")
    private String siteId;

    @Schema(description = "Volumes for the source categories")
    private Map<NetspkEAamSourceCategory, CategoryVolumeShortJson> volumes;
}
