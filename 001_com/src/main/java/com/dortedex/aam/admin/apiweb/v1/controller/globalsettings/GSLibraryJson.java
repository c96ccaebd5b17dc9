/*
 * Pairs a source category with the root folder of its library.
 */
package com.dortedex.aam.admin.apiweb.v1.controller.globalsettings;

import cz.nn.netspeaker.common.gen.enums.NetspkEAamSourceCategory;

import io.swagger.v3.oas.annotations.media.Schema;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * Root folder of the library of one source category.
 */
@Getter
@Setter
@NoArgsConstructor
public class GSLibraryJson {

    @Schema(example = "MUSIC", description = "Source category of the library")
    private NetspkEAamSourceCategory category;

    /**
     * A file-system path kept as a plain string. The example uses a Windows-style path.
     */
    @Schema(example = "C:\\Music", description = "Root folder of the library")
    private String rootPath;
}
