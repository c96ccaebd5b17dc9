/*
 * Lombok bean describing an RTP payload type of a source. It holds the payload type number with
 * its bit rate, one enum value that combines codec, channel layout and sample rate, and the sample
 * format. The numbers are boxed, so unset values travel as null.
 */
package com.dortedex.aam.admin.publicapi.source;

import com.dortedex.aam.admin.apiweb.v1.controller.source.AudioCodecEnum;

import cz.nn.netspeaker.common.gen.enums.MediaESampleFormat;

import io.swagger.v3.oas.annotations.media.Schema;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * Public API RTP payload type of a source. The ID is a string.
 */
@Getter
@Setter
@NoArgsConstructor
public class RtpPayloadTypeJson {

    @Schema(example = "1", description = "ID of payload type")
    private String id;

    @Schema(example = "96", description = "RTP payload type number")
    private Integer payloadType;

    @Schema(example = "128000", description = "Bit rate")
    private Integer bitRate;

    @Schema(description = "Codec, channel layout and sample rate")
    private AudioCodecEnum codecSetting;

    @Schema(example = "S16", description = "Sample format")
    private MediaESampleFormat sampleFormat;
}
