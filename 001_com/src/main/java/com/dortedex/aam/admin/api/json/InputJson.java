/*
 * One input a bridge device offers, and whether microphone power can be switched on it.
 */
package com.dortedex.aam.admin.api.json;

import cz.nn.netspeaker.common.gen.enums.NetspkEAamInputType;

import io.swagger.v3.oas.annotations.media.Schema;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * Input available on a bridge device.
 */
@Getter
@Setter
@NoArgsConstructor
public class InputJson {

    @Schema(example = "MIC", description = "Input type")
    private NetspkEAamInputType name;

    /**
     * Boxed, so it can also be null.
     */
    @Schema(example = "true", description = "True when microphone power can be switched on this input")
    private Boolean micPowerAvailable;
}
