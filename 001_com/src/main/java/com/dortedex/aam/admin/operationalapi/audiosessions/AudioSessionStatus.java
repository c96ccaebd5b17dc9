/*
 * Reports one audio session's playback state and splits its devices into available and
 * unavailable. Lombok's EqualsAndHashCode compares every field, so two statuses are equal only
 * when the id, status, start time and both device lists all match.
 */
package com.dortedex.aam.admin.operationalapi.audiosessions;

import io.swagger.v3.oas.annotations.media.ArraySchema;
import io.swagger.v3.oas.annotations.media.Schema;

import java.util.List;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;

/**
 * Playback status of an audio session and which of its devices can play it. Equal statuses are
 * not sent twice.
 */
@Getter
@Setter
@EqualsAndHashCode
@Schema(description = "Audio session status object.")
public class AudioSessionStatus {

    /**
     * Values of status.
     */
    public enum AudioSessionEStatus {
        /**
         * The constants are written in lower case so their names match the allowed values of the
         * status field.
         */
        playing,
        notPlaying
    }

    @Schema(description = "Unique audio session id", example = "156")
    String id;

    /**
     * A String, not AudioSessionEStatus, whose allowed values are that enum's constant names.
     */
    @Schema(description = "Playback status", example = "playing", allowableValues = {"playing", "notPlaying"})
    String status;

    /**
     * Text, not a date type; the example is a local date-time without an offset.
     */
    @Schema(description = "Start of the playback, only while playing", example = "2021-12-30T10:30:00")
    String playbackStarted;

    /**
     * Device target ids with the dev_ prefix.
     */
    @ArraySchema(arraySchema = @Schema(description = "Devices that play or would play the session.", example = "[\"dev_15\"]"))
    List<String> availableDevices;

    /**
     * Also device target ids; offline and busy devices are not told apart in this list.
     */
    @ArraySchema(arraySchema = @Schema(description = "Devices that are offline or busy with other audio.", example = "[\"dev_16\"]"))
    List<String> unavailableDevices;
}
