/*
 * Describes one library entry as a JSON bean whose hand-written setters record, in an enum set,
 * which properties have been assigned. Jackson calls a setter only for keys present in the input,
 * so after deserialization the set tells a key sent as null or false apart from a key left out,
 * and callers test this through isDirtyField. The set never enters JSON, equality or hashing, so
 * two items with equal values compare equal whatever their assignment history.
 */
package com.dortedex.aam.admin.api.json;

import com.dortedex.aam.admin.validation.annotation.LibraryItemExists;
import com.fasterxml.jackson.annotation.JsonIgnore;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.EnumSet;
import java.util.List;

import lombok.AccessLevel;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;

/**
 * Represents item in the library.
 */
@Getter
@Setter
@EqualsAndHashCode
public class LibraryItemJson {
    @Schema (description = "ID of the library item (may be null)")
    @LibraryItemExists (required = false)
    Integer id;

    @Schema (description = "ID of the library")
    Integer libraryId;

    @Schema (description = "If the item is a URL (always false)")
    boolean url;

    @Schema(description = "If the item is a folder (only for disk content)")
    boolean folder;

    @Schema (description = "Flag wether the file is marked for deletion")
    boolean delete;

    @Schema (description = "Path of item within the library")
    String path;

    @Schema (description = "Duration of the audio content in seconds")
    Double duration;

    @Schema (description = "Audio content metadata: artist")
    String artist;

    @Schema (description = "Audio content metadata: title")
    String title;

    @Schema (description = "Audio content metadata: album")
    String album;

    @Schema (description = "List of playlist ids in which contains this item")
    List<Integer> contentPlaylistIds;

    @Schema (
        accessMode = Schema.AccessMode.READ_ONLY,
        description = "True if directory contains another directory" )
    boolean containsDir;

    @Schema (
        accessMode = Schema.AccessMode.READ_ONLY,
        description = "True if directory contains audio files" )
    boolean containsFiles;

    /**
     * Starts empty and only grows. It is final with no setter, so the getter exposes the live set.
     * containsDir and containsFiles have no constant here, and their Lombok setters leave the set
     * untouched.
     */
    @Setter(AccessLevel.NONE)
    @EqualsAndHashCode.Exclude
    @JsonIgnore
    private final EnumSet<Fields> dirtyFields = EnumSet.noneOf(Fields.class);

    /**
     * Reports only whether the matching setter has run at least once, not whether the value
     * differs from before.
     */
    @JsonIgnore
    public boolean isDirtyField (Fields field) {
        return dirtyFields.contains(field);
    }

    public enum Fields {
        id, libraryId, url, folder, path, duration, artist, title, album, contentPlaylistsIds, delete;
    }

    /**
     * Marks id even when the value is null or unchanged; for example, setId(null) still makes
     * isDirtyField(Fields.id) true.
     */
    public void setId (Integer id) {
        dirtyFields.add(Fields.id);
        this.id = id;
    }

    public void setLibraryId (Integer libraryId) {
        dirtyFields.add(Fields.libraryId);
        this.libraryId = libraryId;
    }

    public void setUrl (boolean url) {
        dirtyFields.add(Fields.url);
        this.url = url;
    }

    public void setFolder (boolean folder) {
        dirtyFields.add(Fields.folder);
        this.folder = folder;
    }

    public void setPath (String path) {
        dirtyFields.add(Fields.path);
        this.path = path;
    }

    public void setDuration (Double duration) {
        dirtyFields.add(Fields.duration);
        this.duration = duration;
    }

    public void setArtist (String artist) {
        dirtyFields.add(Fields.artist);
        this.artist = artist;
    }

    public void setTitle (String title) {
        dirtyFields.add(Fields.title);
        this.title = title;
    }

    public void setAlbum (String album) {
        dirtyFields.add(Fields.album);
        this.album = album;
    }

    /**
     * Records the constant contentPlaylistsIds, which is spelled differently from the property, so
     * checks for this list must use that constant.
     */
    public void setContentPlaylistIds (List<Integer> contentPlaylistIds) {
        dirtyFields.add(Fields.contentPlaylistsIds);
        this.contentPlaylistIds = contentPlaylistIds;
    }

    public void setDelete (boolean delete) {
        dirtyFields.add(Fields.delete);
        this.delete = delete;
    }
}
