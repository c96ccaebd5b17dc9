/*
 * JSON reply of a batch call listing the ids that succeeded. The list is created for each
 * instance, so getSuccessfulIds().add works without a null check, and an untouched reply is
 * written as [].
 */
package com.dortedex.aam.admin.apiweb.v1.controller.sink;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * Result of a batch operation: the ids that succeeded. The list starts empty, callers add to it.
 */
@Getter
@Setter
@NoArgsConstructor
public class SimpleBatchResponse {

    @Schema(example = "[1, 2]", description = "IDs processed successfully")
    private List<Integer> successfulIds = new ArrayList<>();
}
