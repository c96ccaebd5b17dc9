/*
 * Lists the library files of an audio session in play order, with an optional repeat count. Lombok
 * generates the accessors.
 */
package com.dortedex.aam.admin.operationalapi.audiosessions;

import static io.swagger.v3.oas.annotations.media.Schema.RequiredMode.NOT_REQUIRED;
import static io.swagger.v3.oas.annotations.media.Schema.RequiredMode.REQUIRED;

import io.swagger.v3.oas.annotations.media.ArraySchema;
import io.swagger.v3.oas.annotations.media.Schema;

import java.util.List;

import lombok.Getter;
import lombok.Setter;

/**
 * Library files to play in an audio session, in order.
 */
@Getter
@Setter
@Schema(description = "Audio files to play.")
public class AudioSessionPlayFile {

    /**
     * Ids are strings even though the examples are numeric, and their order is the playback order.
     */
    @ArraySchema(arraySchema = @Schema(description = "Ids of the library files to play in this order.", example = "[\"12\",\"15\"]"),
            schema = @Schema(requiredMode = REQUIRED))
    List<String> fileIds;

    /**
     * A boxed Integer, so that an absent value (play once) can be told apart from 0 or less
     * (repeat forever).
     */
    @Schema(description = "How many times the files are played; 0 or less repeats forever, absent plays once.", example = "1",
            requiredMode = NOT_REQUIRED)
    Integer repeat;
}
