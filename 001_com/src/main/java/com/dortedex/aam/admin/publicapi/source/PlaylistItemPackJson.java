/*
 * Lombok bean carrying several short playlist items together with the entry they follow, so a
 * whole batch is placed by one anchor rather than item by item.
 */
package com.dortedex.aam.admin.publicapi.source;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.List;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * Public API batch of playlist items placed after the predecessor item.
 */
@Getter
@Setter
@NoArgsConstructor
public class PlaylistItemPackJson {

    @Schema(example = "2", description = "Id of the playlist item after which the items go; null means the start")
    private String predecessor;

    @Schema(description = "Playlist items")
    private List<PlaylistItemBitJson> playlistItems;
}
