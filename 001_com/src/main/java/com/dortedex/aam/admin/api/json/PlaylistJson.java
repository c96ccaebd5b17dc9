/*
 * Holds a playlist's shuffle and repeat flags and its nested items. Each setter also records its
 * property in an enum set, so isDirtyField shows which of the three were supplied, even as false
 * or null.
 */
package com.dortedex.aam.admin.api.json;

import com.fasterxml.jackson.annotation.JsonIgnore;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.EnumSet;
import java.util.List;

import lombok.AccessLevel;
import lombok.Getter;
import lombok.Setter;

/**
 * Represents playlist.
 */
@Getter
public class PlaylistJson {
    @Schema (description = "When true play in random order regardless sequence")
    private boolean shuffle;

    @Schema (description = "When true start with first file after last one finished")
    private boolean repeat;

    @Schema (description = "Nested JSON of playlist items")
    private List<PlaylistItemJson> items;

    @Setter (AccessLevel.NONE)
    @JsonIgnore
    private EnumSet<Fields> dirtyFields = EnumSet.noneOf(Fields.class);

    @JsonIgnore
    public boolean isDirtyField (Fields field) {
        return dirtyFields.contains(field);
    }

    public enum Fields {
        shuffle, repeat, items;
    }

    public void setShuffle (boolean shuffle) {
        dirtyFields.add(Fields.shuffle);
        this.shuffle = shuffle;
    }

    public void setRepeat (boolean repeat) {
        dirtyFields.add(Fields.repeat);
        this.repeat = repeat;
    }

    /**
     * Marks only that the list was assigned; each PlaylistItemJson inside tracks its own dirty
     * state separately.
     */
    public void setItems(List<PlaylistItemJson> items) {
        dirtyFields.add(Fields.items);
        this.items = items;
    }
}
