/*
 * Carries the computer id needed to generate an old-format licence.
 */
package com.dortedex.aam.admin.apiweb.v1.controller.globalsettings;

import io.swagger.v3.oas.annotations.media.Schema;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * Computer id used to generate a licence in the old (*.key) format.
 */
@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
public class ComputerIdJson {

    @Schema(example = "1A2B3C4D", description = "Computer id (machine id)")
    private String computerId;
}
