/*
 * Request body for a web-socket audio session. It adds the holdup latency and an optional duplex
 * device to AudioSessionBaseType. The Lombok getter for holdup is what implements
 * AudioSessionWebEndpoint.getHoldup.
 */
package com.dortedex.aam.admin.operationalapi.audiosessions;

import static io.swagger.v3.oas.annotations.media.Schema.RequiredMode.NOT_REQUIRED;
import static io.swagger.v3.oas.annotations.media.Schema.RequiredMode.REQUIRED;

import com.dortedex.aam.admin.operationalapi.targets.DeviceWithSource;

import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.media.SchemaProperty;

import lombok.Getter;
import lombok.Setter;

/**
 * Two-way (web socket) audio session: audio goes to the targets and the duplex device's input
 * comes back.
 */
@Getter
@Setter
@SchemaProperty(name = "type", schema = @Schema(description = "The type of the audio session.", example = "WS", allowableValues = {"WS"}, requiredMode = REQUIRED))
public class AudioSessionWS extends AudioSessionBaseType implements AudioSessionWebEndpoint {

    // A boxed Integer, so it may be null when not given; it is returned through getHoldup.
    @Schema(description = "Holdup time in ms of the pre-buffered audio. Defines latency of this session.", example = "200")
    private Integer holdup;

    // Names one device together with the source whose input is sent back.
    @Schema(description = "The device which audio input is sent back.", requiredMode = NOT_REQUIRED)
    private DeviceWithSource duplexDevice;
}
