/*
 * Defines the fixed set of audio formats a source can use. Each format pairs a MediaEAudioCoding
 * value with a channel layout, a sample rate in hertz, a payload type number and a flag saying
 * whether that number is dynamic. Callers read these properties through the getters. fromData
 * works in the opposite direction, turning a coding, layout and rate back into the one matching
 * constant or failing with IllegalArgumentException. The constant list and fromData must be kept
 * in step, because a new constant cannot be reached through fromData until a matching branch is
 * added there.
 */
package com.dortedex.aam.admin.apiweb.v1.controller.source;

import cz.nn.netspeaker.common.gen.enums.MediaEAudioCoding;
import cz.nn.netspeaker.common.gen.enums.NetspkEChannelLayout;

/**
 * Every constant flagged dynamic carries 96 as its payload type, while each constant flagged
 * non-dynamic carries its own number, for example 10 for L16_STEREO_44_1 and 11 for L16_MONO_44_1.
 * The two 44.1 kHz entries are the only PCM constants that are not dynamic.
 */
public enum AudioCodecEnum {
    L16_STEREO_48(MediaEAudioCoding.PCM, NetspkEChannelLayout.STEREO, 48000, 96, true),
    L16_MONO_48(MediaEAudioCoding.PCM, NetspkEChannelLayout.MONO, 48000, 96, true),
    L16_STEREO_44_1(MediaEAudioCoding.PCM, NetspkEChannelLayout.STEREO, 44100, 10, false),
    L16_MONO_44_1(MediaEAudioCoding.PCM, NetspkEChannelLayout.MONO, 44100, 11, false),
    L16_STEREO_32(MediaEAudioCoding.PCM, NetspkEChannelLayout.STEREO, 32000, 96, true),
    L16_MONO_32(MediaEAudioCoding.PCM, NetspkEChannelLayout.MONO, 32000, 96, true),
    L16_STEREO_16(MediaEAudioCoding.PCM, NetspkEChannelLayout.STEREO, 16000, 96, true),
    L16_MONO_16(MediaEAudioCoding.PCM, NetspkEChannelLayout.MONO, 16000, 96, true),
    MP2_STEREO_48(MediaEAudioCoding.MP2, NetspkEChannelLayout.STEREO, 48000, 14, false),
    OPUS_STEREO_48(MediaEAudioCoding.OPUS, NetspkEChannelLayout.STEREO, 48000, 96, true),
    OPUS_MONO_48(MediaEAudioCoding.OPUS, NetspkEChannelLayout.MONO, 48000, 96, true),
    PCMU_MONO_8(MediaEAudioCoding.G711_ULAW, NetspkEChannelLayout.MONO, 8000, 0, false),
    PCMA_MONO_8(MediaEAudioCoding.G711_ALAW, NetspkEChannelLayout.MONO, 8000, 8, false),
    G722_MONO_16(MediaEAudioCoding.G722, NetspkEChannelLayout.MONO, 16000, 9, false);

    /**
     * All five fields are final and set only by the constructor, so a constant's properties never
     * change at runtime.
     */
    private final MediaEAudioCoding mediaEAudioCoding;
    private final NetspkEChannelLayout netspkEChannelLayout;
    /**
     * Samples per second, such as 44100 for the _44_1 constants; fromData compares against these
     * exact integers, so a close value like 44000 matches nothing.
     */
    private final int sampleRate;
    /**
     * For dynamic constants this is always 96, so the payload type alone cannot tell two dynamic
     * formats apart.
     */
    private final int payloadType;
    private final boolean dynamicPayload;

    AudioCodecEnum(MediaEAudioCoding mediaEAudioCoding, NetspkEChannelLayout netspkEChannelLayout, int sampleRate, int payloadType, boolean dynamicPayload) {
        this.mediaEAudioCoding = mediaEAudioCoding;
        this.netspkEChannelLayout = netspkEChannelLayout;
        this.sampleRate = sampleRate;
        this.payloadType = payloadType;
        this.dynamicPayload = dynamicPayload;
    }

    public MediaEAudioCoding getMediaEAudioCoding() {
        return mediaEAudioCoding;
    }

    public NetspkEChannelLayout getNetspkEChannelLayout() {
        return netspkEChannelLayout;
    }

    public int getSampleRate() {
        return sampleRate;
    }

    public boolean isDynamicPayload() {
        return dynamicPayload;
    }

    public int getPayloadType() {
        return payloadType;
    }

    /**
     * Resolves a constant by testing the coding first, then the layout, then the exact sample
     * rate. Each of the 14 constants is returned for exactly its own triple, and any other
     * combination throws IllegalArgumentException naming all three inputs. Example: PCM, MONO,
     * 44100 returns L16_MONO_44_1, while OPUS, MONO, 16000 passes the coding and layout tests but
     * fails the rate test and throws. A null coding or layout matches none of the == tests and
     * also ends in the exception, with null printed in the message.
     */
    public static AudioCodecEnum fromData(MediaEAudioCoding mediaEAudioCoding, NetspkEChannelLayout netspkEChannelLayout, int sampleRate) {
        // PCM is the only coding that accepts several rates per layout, namely 48000, 44100, 32000
        // and 16000; 8000 is rejected for PCM.
        if (mediaEAudioCoding == MediaEAudioCoding.PCM) {
            if (netspkEChannelLayout == NetspkEChannelLayout.STEREO) {
                if(sampleRate == 48000) {
                    return L16_STEREO_48;
                } else if(sampleRate == 44100) {
                    return L16_STEREO_44_1;
                } else if(sampleRate == 32000) {
                    return L16_STEREO_32;
                } else if(sampleRate == 16000) {
                    return L16_STEREO_16;
                } else {
                    throw new IllegalArgumentException("Unsupported combination of codec-channel-sampleRate " + mediaEAudioCoding + ", " + netspkEChannelLayout + ", " + sampleRate);
                }
            } else if (netspkEChannelLayout == NetspkEChannelLayout.MONO) {
                if(sampleRate == 48000) {
                    return L16_MONO_48;
                } else if(sampleRate == 44100) {
                    return L16_MONO_44_1;
                } else if(sampleRate == 32000) {
                    return L16_MONO_32;
                } else if(sampleRate == 16000) {
                    return L16_MONO_16;
                } else {
                    throw new IllegalArgumentException("Unsupported combination of codec-channel-sampleRate " + mediaEAudioCoding + ", " + netspkEChannelLayout + ", " + sampleRate);
                }
            } else {
                // Reached for a PCM layout that is neither STEREO nor MONO, including null.
                throw new IllegalArgumentException("Unsupported combination of codec-channel-sampleRate " + mediaEAudioCoding + ", " + netspkEChannelLayout + ", " + sampleRate);
            }
        } else if (mediaEAudioCoding == MediaEAudioCoding.MP2) {
            if (netspkEChannelLayout == NetspkEChannelLayout.STEREO) {
                if(sampleRate == 48000) {
                    return MP2_STEREO_48;
                } else {
                    throw new IllegalArgumentException("Unsupported combination of codec-channel-sampleRate " + mediaEAudioCoding + ", " + netspkEChannelLayout + ", " + sampleRate);
                }
            } else {
                throw new IllegalArgumentException("Unsupported combination of codec-channel-sampleRate " + mediaEAudioCoding + ", " + netspkEChannelLayout + ", " + sampleRate);
            }
        } else if (mediaEAudioCoding == MediaEAudioCoding.OPUS) {
            if (netspkEChannelLayout == NetspkEChannelLayout.STEREO) {
                if(sampleRate == 48000) {
                    return OPUS_STEREO_48;
                } else {
                    throw new IllegalArgumentException("Unsupported combination of codec-channel-sampleRate " + mediaEAudioCoding + ", " + netspkEChannelLayout + ", " + sampleRate);
                }
            } else if(netspkEChannelLayout == NetspkEChannelLayout.MONO) {
                if(sampleRate == 48000) {
                    return OPUS_MONO_48;
                } else {
                    throw new IllegalArgumentException("Unsupported combination of codec-channel-sampleRate " + mediaEAudioCoding + ", " + netspkEChannelLayout + ", " + sampleRate);
                }
            } else {
                throw new IllegalArgumentException("Unsupported combination of codec-channel-sampleRate " + mediaEAudioCoding + ", " + netspkEChannelLayout + ", " + sampleRate);
            }
        } else if (mediaEAudioCoding == MediaEAudioCoding.G711_ULAW) {
            if (netspkEChannelLayout == NetspkEChannelLayout.MONO) {
                if(sampleRate == 8000) {
                    return PCMU_MONO_8;
                } else {
                    throw new IllegalArgumentException("Unsupported combination of codec-channel-sampleRate " + mediaEAudioCoding + ", " + netspkEChannelLayout + ", " + sampleRate);
                }
            } else {
                throw new IllegalArgumentException("Unsupported combination of codec-channel-sampleRate " + mediaEAudioCoding + ", " + netspkEChannelLayout + ", " + sampleRate);
            }
        } else if (mediaEAudioCoding == MediaEAudioCoding.G711_ALAW) {
            if (netspkEChannelLayout == NetspkEChannelLayout.MONO) {
                if(sampleRate == 8000) {
                    return PCMA_MONO_8;
                } else {
                    throw new IllegalArgumentException("Unsupported combination of codec-channel-sampleRate " + mediaEAudioCoding + ", " + netspkEChannelLayout + ", " + sampleRate);
                }
            } else {
                throw new IllegalArgumentException("Unsupported combination of codec-channel-sampleRate " + mediaEAudioCoding + ", " + netspkEChannelLayout + ", " + sampleRate);
            }
        } else if (mediaEAudioCoding == MediaEAudioCoding.G722) {
            if (netspkEChannelLayout == NetspkEChannelLayout.MONO) {
                if(sampleRate == 16000) {
                    return G722_MONO_16;
                } else {
                    throw new IllegalArgumentException("Unsupported combination of codec-channel-sampleRate " + mediaEAudioCoding + ", " + netspkEChannelLayout + ", " + sampleRate);
                }
            } else {
                throw new IllegalArgumentException("Unsupported combination of codec-channel-sampleRate " + mediaEAudioCoding + ", " + netspkEChannelLayout + ", " + sampleRate);
            }
        } else {
            // Any coding not handled above, including a null coding, ends here.
            throw new IllegalArgumentException("Unsupported combination of codec-channel-sampleRate " + mediaEAudioCoding + ", " + netspkEChannelLayout + ", " + sampleRate);
        }
    }

}
