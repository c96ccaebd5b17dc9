/*
 * Lombok bean for a playlist source: the shuffle and repeat flags plus the full item list. Both
 * flags are primitives, so a value missing from the JSON stays false.
 */
package com.dortedex.aam.admin.publicapi.source;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.List;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * Public API playlist.
 */
@Getter
@Setter
@NoArgsConstructor
public class PlaylistJson {

    @Schema(description = "When true play in random order regardless sequence")
    private boolean shuffle;

    @Schema(description = "When true start with first file after last one finished")
    private boolean repeat;

    @Schema(description = "Nested JSON of playlist items")
    private List<PlaylistItemJson> items;
}
