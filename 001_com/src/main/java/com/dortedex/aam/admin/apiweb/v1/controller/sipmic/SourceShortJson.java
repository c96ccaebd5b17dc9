/*
 * Short JSON view of a source. Type and category are enums from the shared generated library,
 * written by constant name. The enabled flag is a boxed Boolean that stays null when it is not
 * filled.
 */
package com.dortedex.aam.admin.apiweb.v1.controller.sipmic;

import cz.nn.netspeaker.common.gen.enums.NetspkEAamSourceCategory;
import cz.nn.netspeaker.common.gen.enums.NetspkEAamSourceType;

import io.swagger.v3.oas.annotations.media.Schema;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * Source id, name, type and category.
 */
@Getter
@Setter
@NoArgsConstructor
public class SourceShortJson {

    @Schema(example = "1", description = "ID of source")
    private Integer id;

    @Schema(example = "Source1", description = "Name of source")
    private String name;

    @Schema(example = "PAGING", description = "Type of source")
    private NetspkEAamSourceType type;

    @Schema(example = "PAGING", description = "Category of source")
    private NetspkEAamSourceCategory category;

    @Schema(example = "true", description = "Source enabled/disabled")
    private Boolean enabled;
}
