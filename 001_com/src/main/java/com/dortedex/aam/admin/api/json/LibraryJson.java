/*
 * Audio file library: its ID, its name and the source category its files play as.
 */
package com.dortedex.aam.admin.api.json;

import cz.nn.netspeaker.common.gen.enums.NetspkEAamSourceCategory;

import io.swagger.v3.oas.annotations.media.Schema;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * Audio file library.
 */
@Getter
@Setter
@NoArgsConstructor
public class LibraryJson {

    @Schema(example = "1", description = "ID of library")
    private Integer id;

    @Schema(example = "Music", description = "Name of library")
    private String name;

    /**
     * Enum from the shared generated types; it decides which source category the library's files
     * play as.
     */
    @Schema(example = "MUSIC", description = "Source category of the library")
    private NetspkEAamSourceCategory category;
}
