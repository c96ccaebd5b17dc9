/*
 * Outcome of deleting one library path, returned per path so that partial failures show.
 */
package com.dortedex.aam.admin.api.json;

import io.swagger.v3.oas.annotations.media.Schema;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * Result of deleting one file or directory of a library.
 */
@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
public class LibraryDeleteFileResultJson {

    @Schema(example = "/music/song.mp3", description = "Path within the library")
    private String libPath;

    @Schema(example = "true", description = "True when the path was deleted")
    private boolean deleted;

    /**
     * Left null when deleted is true.
     */
    @Schema(description = "Reason when the path was not deleted")
    private String message;
}
