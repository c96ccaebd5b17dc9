/*
 * Carries a request to start or stop the test tone on one sink.
 */
package com.dortedex.aam.admin.api.json;

import io.swagger.v3.oas.annotations.media.Schema;

import javax.validation.constraints.NotNull;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * Request to play or stop the test tone on a sink.
 */
@Getter
@Setter
@NoArgsConstructor
public class TestToneData {

    /**
     * Enforced only where the request body is validated.
     */
    @NotNull
    @Schema(example = "1", description = "ID of sink")
    private Integer sinkId;

    /**
     * A primitive, so a request without this key binds as false and stops the tone.
     */
    @Schema(example = "true", description = "True plays the tone, false stops it")
    private boolean play;
}
