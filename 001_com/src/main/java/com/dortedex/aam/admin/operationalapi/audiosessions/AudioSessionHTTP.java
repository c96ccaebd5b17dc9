/*
 * HTTP variant of an audio session: it adds only the pre-buffer holdup to the base fields and
 * documents the type as HTTP.
 */
package com.dortedex.aam.admin.operationalapi.audiosessions;

import static io.swagger.v3.oas.annotations.media.Schema.RequiredMode.REQUIRED;

import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.media.SchemaProperty;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
@SchemaProperty(name = "type", schema = @Schema(description = "The type of the audio session.", example = "HTTP", allowableValues = {"HTTP"}, requiredMode = REQUIRED))
public class AudioSessionHTTP extends AudioSessionBaseType implements AudioSessionWebEndpoint {
  // May be null. Larger values add latency, so 200 means 200 ms of buffered audio before playback.
  @Schema(description = "Holdup time in ms of the pre-buffered audio. Defines latency of this session.", example = "200")
  private Integer holdup;
}
