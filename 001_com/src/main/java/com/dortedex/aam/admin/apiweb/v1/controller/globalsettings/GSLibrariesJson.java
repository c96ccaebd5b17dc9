/*
 * Wraps the list of library settings, one library per source category.
 */
package com.dortedex.aam.admin.apiweb.v1.controller.globalsettings;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.List;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * Library settings.
 */
@Getter
@Setter
@NoArgsConstructor
public class GSLibrariesJson {

    @Schema(description = "Libraries, one per source category")
    private List<GSLibraryJson> libraries;
}
