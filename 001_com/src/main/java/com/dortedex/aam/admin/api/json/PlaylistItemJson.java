/*
 * Describes one file within a playlist as a JSON bean. Lombok generates the getters, while every
 * setter is hand-written and also adds its property's constant to an enum set. Because Jackson
 * invokes setters only for keys present in the input, the set shows which properties a request
 * actually supplied, including ones sent as null, and isDirtyField queries it. The set has no
 * setter and is kept out of JSON.
 */
package com.dortedex.aam.admin.api.json;

import com.dortedex.aam.admin.enums.AamResultStatus;
import com.dortedex.aam.admin.enums.AamResultStatusDeserializer;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.EnumSet;

import lombok.AccessLevel;
import lombok.Getter;
import lombok.Setter;

/**
 * Represents a file within a playlist.
 */
@Getter
public class PlaylistItemJson {
    @Schema (
        example="2",
        description = "Id of relation between playlist and file"
    )
    private Integer id;

    @Schema (
        example="true",
        description = "Read only URL"
    )
    private boolean url;

    @Schema (
        example="/part1/part2",
        description = "Read only path"
    )
    private String path;

    @Schema (
        example="123.0",
        description = "Read only duration in seconds"
    )
    private Double duration;

    @Schema (
        example="artist1",
        description = "Read only artist"
    )
    private String artist;

    @Schema (
        example="title1",
        description = "Read only title"
    )
    private String title;

    @Schema (
        example="album1",
        description = "Read only album"
    )
    private String album;

    @Schema (
        example="1",
        description = "Id of file as stored in library"
    )
    private Integer fileId;

    /**
     * Read from JSON through AamResultStatusDeserializer instead of Jackson's default enum
     * handling.
     */
    @Schema (
        example="OK",
        description = "Status of the library item"
    )
    @JsonDeserialize (using=AamResultStatusDeserializer.class)
    private AamResultStatus status;

    /**
     * The set is not final, but it has no setter and is only ever added to, so it grows from empty
     * as setters run and is never reset.
     */
    @Setter (AccessLevel.NONE)
    @JsonIgnore
    private EnumSet<Fields> dirtyFields = EnumSet.noneOf(Fields.class);

    @JsonIgnore
    public boolean isDirtyField (Fields field) {
        return dirtyFields.contains(field);
    }

    /**
     * The constants match the property names one to one, and each of the nine properties has a
     * setter that records its constant.
     */
    public enum Fields {
        id, url, path, duration, artist, title, album,fileId,status
    }

    public void setId (Integer id) {
        dirtyFields.add(Fields.id);
        this.id = id;
    }

    /**
     * A primitive boolean has no null, so isDirtyField(Fields.url) is the only way to tell a
     * supplied false from the default false.
     */
    public void setUrl (boolean url) {
        dirtyFields.add(Fields.url);
        this.url = url;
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

    public void setFileId (Integer fileId) {
        dirtyFields.add(Fields.fileId);
        this.fileId = fileId;
    }

    public void setStatus (AamResultStatus status) {
        dirtyFields.add(Fields.status);
        this.status = status;
    }
}
