/*
 * Answers whether any event in a time window was changed or deleted.
 */
package com.dortedex.aam.admin.apiweb.v1.controller.event;

import io.swagger.v3.oas.annotations.media.Schema;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * Whether events in a time window have exceptions.
 */
@Getter
@Setter
@NoArgsConstructor
public class HasExceptionJson {

    @Schema(example = "true", description = "True when some event was changed or deleted")
    private Boolean hasException;
}
