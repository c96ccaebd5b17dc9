/*
 * JSON body for relative scheduler times. Each minute offset is paired with a RelativeToType that
 * chooses the opening or the closing hour as its reference.
 */
package com.dortedex.aam.admin.apiweb.v1.controller.scheduler;

import io.swagger.v3.oas.annotations.media.Schema;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * Start and end of a scheduler given as offsets from the opening or closing hour.
 */
@Getter
@Setter
@NoArgsConstructor
public class RelativeOpenTimeJson {

    /**
     * A boxed Integer, so a body without this key leaves it null rather than 0.
     */
    @Schema(example = "60", description = "Offset of the start in minutes")
    private Integer relativeStartOffset;

    @Schema(example = "OPENING", description = "What the start offset counts from")
    private RelativeToType startRelativeTo;

    /**
     * Minutes, like the start offset. When endRelativeTo is null, there is no end.
     */
    @Schema(example = "10", description = "Offset of the end in minutes")
    private Integer relativeEndOffset;

    @Schema(example = "CLOSING", description = "What the end offset counts from, null when there is no end")
    private RelativeToType endRelativeTo;
}
