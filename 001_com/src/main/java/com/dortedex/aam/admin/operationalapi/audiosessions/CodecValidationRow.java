/*
 * Describes one supported combination of codec, bit-rate range, sample rates, formats and channel
 * layouts. The Lombok all-arguments constructor takes the values in the order the fields are
 * declared. transformToError turns the row into text for error messages.
 */
package com.dortedex.aam.admin.operationalapi.audiosessions;

import cz.nn.netspeaker.common.gen.enums.MediaEAudioCoding;
import cz.nn.netspeaker.common.gen.enums.MediaESampleFormat;
import cz.nn.netspeaker.common.gen.enums.NetspkEChannelLayout;

import java.util.List;

import lombok.AllArgsConstructor;

/**
 * One supported codec configuration; a null bitrate bound means no bitrate may be given.
 */
@AllArgsConstructor
public class CodecValidationRow {

    /**
     * The fields are final and package-private, so code in this package reads them directly.
     */
    final MediaEAudioCoding codec;
    /**
     * A null here, together with a null maxBitrate, means no bit rate may be given.
     */
    final Integer minBitrate;
    final Integer maxBitrate;
    /**
     * List of permitted values; any of them is accepted.
     */
    final List<Integer> sampleRates;
    final List<MediaESampleFormat> sampleFormats;
    final List<NetspkEChannelLayout> channelLayouts;

    /**
     * Describes the supported configuration for an error message.
     */
    public String transformToError() {
        // Plain string concatenation: bounds 6000 and 510000 with rates [48000] print as
        // "bitrate=6000-510000, sampleRates=[48000]", and null bounds print as "null-null".
        return "codec=" + codec + ", bitrate=" + minBitrate + "-" + maxBitrate + ", sampleRates=" + sampleRates
                + ", sampleFormats=" + sampleFormats + ", channelLayouts=" + channelLayouts;
    }
}
