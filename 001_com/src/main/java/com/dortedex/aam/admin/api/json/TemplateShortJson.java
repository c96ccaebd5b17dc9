/*
 * Names a template, by id and name, in which a source is used.
 */
package com.dortedex.aam.admin.api.json;

import io.swagger.v3.oas.annotations.media.Schema;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * Template in which a source is used.
 */
@Getter
@Setter
@NoArgsConstructor
public class TemplateShortJson {

    @Schema(example = "1", description = "ID of template")
    private Integer id;

    @Schema(example = "Template1", description = "Name of template")
    private String name;
}
