/*
 * Internet radio source settings, together with read-only playback facts from its last use.
 */
package com.dortedex.aam.admin.api.json;

import cz.nn.netspeaker.common.gen.enums.MediaENetSourceQuality;

import io.swagger.v3.oas.annotations.media.Schema;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * Internet radio source.
 */
@Getter
@Setter
@NoArgsConstructor
public class NetSourceJson {

    @Schema(example = "http://radio.example/stream", description = "URL of the stream")
    private String url;

    /**
     * Boxed, so it can be null when not set.
     */
    @Schema(example = "2000", description = "Buffer length")
    private Integer buffer;

    @Schema(description = "Preferred quality")
    private MediaENetSourceQuality quality;

    /**
     * Primitive, so it is false until the stream has been played; READ_ONLY affects only the
     * schema.
     */
    @Schema(example = "true", description = "True when the stream has been played", accessMode = Schema.AccessMode.READ_ONLY)
    private boolean played;

    /**
     * Null when nothing has been played yet.
     */
    @Schema(example = "128000", description = "Bit rate of the last played entry", accessMode = Schema.AccessMode.READ_ONLY)
    private Integer bitrate;
}
