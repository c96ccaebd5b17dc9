/*
 * Codec settings of a web-socket audio stream. The same five dimensions make up a
 * CodecValidationRow, which describes one supported combination. Lombok generates the accessors.
 */
package com.dortedex.aam.admin.operationalapi.audiosessions;

import cz.nn.netspeaker.common.gen.enums.MediaEAudioCoding;
import cz.nn.netspeaker.common.gen.enums.MediaESampleFormat;
import cz.nn.netspeaker.common.gen.enums.NetspkEChannelLayout;

import io.swagger.v3.oas.annotations.media.Schema;

import lombok.Getter;
import lombok.Setter;

/**
 * Codec configuration of a web socket audio stream.
 */
@Getter
@Setter
@Schema(description = "Web socket codec object.")
public class AudioSessionWSCodec {

    @Schema(description = "Codec", example = "OPUS")
    MediaEAudioCoding codec;

    /**
     * Boxed, so an absent bit rate stays null; CodecValidationRow uses null bounds for codecs that
     * take no bit rate.
     */
    @Schema(description = "Bit rate", example = "64000")
    Integer bitrate;

    /**
     * Boxed like the bit rate, so it may be null.
     */
    @Schema(description = "Sample rate", example = "48000")
    Integer sampleRate;

    @Schema(description = "Sample format", example = "S16")
    MediaESampleFormat sampleFormat;

    @Schema(description = "Channel layout", example = "MONO")
    NetspkEChannelLayout channelLayout;
}
