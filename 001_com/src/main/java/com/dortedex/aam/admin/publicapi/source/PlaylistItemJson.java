/*
 * Lombok bean for one file of a playlist. It holds the entry identifier, the library file
 * identifier and the status of the library item. It also holds descriptive file data that the
 * schema marks read only: whether the file is a URL, its path, its duration and its tags.
 */
package com.dortedex.aam.admin.publicapi.source;

import com.dortedex.aam.admin.enums.AamResultStatus;
import com.dortedex.aam.admin.enums.AamResultStatusDeserializer;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import io.swagger.v3.oas.annotations.media.Schema;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * Public API file within a playlist. IDs are strings.
 */
@Getter
@Setter
@NoArgsConstructor
public class PlaylistItemJson {

    @Schema(example = "2", description = "Id of relation between playlist and file")
    private String id;

    @Schema(example = "true", description = "Read only URL")
    private boolean url;

    @Schema(example = "/part1/part2", description = "Read only path")
    private String path;

    @Schema(example = "123.0", description = "Read only duration in seconds")
    private Double duration;

    @Schema(example = "artist1", description = "Read only artist")
    private String artist;

    @Schema(example = "title1", description = "Read only title")
    private String title;

    @Schema(example = "album1", description = "Read only album")
    private String album;

    @Schema(example = "1", description = "Id of file as stored in library")
    private String fileId;

    /**
     * Read with the project's own deserializer rather than Jackson's default enum handling, so
     * incoming status text becomes an AamResultStatus by that class's rules.
     */
    @Schema(example = "OK", description = "Status of the library item")
    @JsonDeserialize(using = AamResultStatusDeserializer.class)
    private AamResultStatus status;
}
