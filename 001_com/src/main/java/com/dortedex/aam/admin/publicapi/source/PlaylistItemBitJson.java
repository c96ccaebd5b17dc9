/*
 * Lombok bean with the two identifiers that tie a playlist entry to a library file; it is the
 * element type of the batch in PlaylistItemPackJson.
 */
package com.dortedex.aam.admin.publicapi.source;

import io.swagger.v3.oas.annotations.media.Schema;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * Public API short playlist item: the item id and the library file it plays.
 */
@Getter
@Setter
@NoArgsConstructor
public class PlaylistItemBitJson {

    @Schema(example = "2", description = "Id of relation between playlist and file")
    private String id;

    @Schema(example = "1", description = "Id of file as stored in library")
    private String libraryItemId;
}
