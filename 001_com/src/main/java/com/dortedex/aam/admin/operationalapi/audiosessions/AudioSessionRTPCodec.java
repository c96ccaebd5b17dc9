/*
 * Describes one RTP codec entry as a payload type number plus an audio profile. Each profile ties
 * an API-facing name to an internal codec setting, a bitrate and a sample format.
 */
package com.dortedex.aam.admin.operationalapi.audiosessions;

import static io.swagger.v3.oas.annotations.media.Schema.RequiredMode.REQUIRED;

import com.dortedex.aam.admin.apiweb.v1.controller.source.AudioCodecEnum;

import cz.nn.netspeaker.common.gen.enums.MediaESampleFormat;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.Arrays;

import javax.validation.constraints.Max;
import javax.validation.constraints.Min;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
@AllArgsConstructor()
public class AudioSessionRTPCodec {
  /**
   * Bean Validation limits the value to 0 through 127 when it is validated. A null value passes
   * these two checks, and only the schema marks it as required.
   */
  @Schema(description = "Payload type. Only for codec with dynamic payload type.", requiredMode = REQUIRED, minimum = "0", maximum = "127")
  @Min(0)
  @Max(127)
  Integer payloadType;
  @Schema(description = "Audio profile.", requiredMode = REQUIRED, implementation = AudioProfile.class)
  AudioProfile audioProfile;

  /**
   * Every constant uses 192000 as its bitrate and S16 as its sample format, so profiles differ
   * only in their codec setting. The constant names are the values that clients send, so renaming
   * one changes the API.
   */
  public enum AudioProfile {
    g711aMono8kHz(AudioCodecEnum.PCMA_MONO_8, 192000, MediaESampleFormat.S16),
    g711uMono8kHz(AudioCodecEnum.PCMU_MONO_8, 192000, MediaESampleFormat.S16),
    g722Mono16kHz(AudioCodecEnum.G722_MONO_16, 192000, MediaESampleFormat.S16),
    l16Stereo48kHz(AudioCodecEnum.L16_STEREO_48, 192000, MediaESampleFormat.S16),
    l16Mono48kHz(AudioCodecEnum.L16_MONO_48, 192000, MediaESampleFormat.S16),
    l16Stereo44kHz(AudioCodecEnum.L16_STEREO_44_1, 192000, MediaESampleFormat.S16),
    l16Mono44kHz(AudioCodecEnum.L16_MONO_44_1, 192000, MediaESampleFormat.S16),
    l16Stereo32kHz(AudioCodecEnum.L16_STEREO_32, 192000, MediaESampleFormat.S16),
    l16Mono32kHz(AudioCodecEnum.L16_MONO_32, 192000, MediaESampleFormat.S16),
    l16Stereo16kHz(AudioCodecEnum.L16_STEREO_16, 192000, MediaESampleFormat.S16),
    l16Mono16kHz(AudioCodecEnum.L16_MONO_16, 192000, MediaESampleFormat.S16),
    mp2Stereo48kHz(AudioCodecEnum.MP2_STEREO_48, 192000, MediaESampleFormat.S16),
    opusStereo48kHz(AudioCodecEnum.OPUS_STEREO_48, 192000, MediaESampleFormat.S16),
    opusMono48kHz(AudioCodecEnum.OPUS_MONO_48, 192000, MediaESampleFormat.S16);


    @Getter
    private final int bitrate;
    @Getter
    private final AudioCodecEnum codecSetting;
    @Getter
    private final MediaESampleFormat sampleFormat;

    /**
     * The parameter order is codec, bitrate, format, which differs from the order in which the
     * fields are declared.
     */
    AudioProfile(AudioCodecEnum codecSetting, int bitrate, MediaESampleFormat sampleFormat) {
      this.bitrate = bitrate;
      this.codecSetting = codecSetting;
      this.sampleFormat = sampleFormat;
    }

    /**
     * Overloads the implicit valueOf(String). It scans the constants in declaration order and
     * returns the first whose codec setting equals the argument, so G722_MONO_16 gives
     * g722Mono16kHz. If nothing matches, or the codec is null, it returns null.
     */
    public static AudioProfile valueOf(AudioCodecEnum codec) {
      return Arrays.stream(AudioProfile.values()).filter(e -> e.getCodecSetting().equals(codec)).findFirst().orElse(null);
    }

  }

}
