/*
 * Request body that carries a set of sink IDs, used by the bulk unassign endpoint and by the
 * per-zone batch endpoints. Lombok generates the no-arg constructor, getter and setter used by
 * JSON binding.
 */
package com.dortedex.aam.admin.apiweb.v1.controller.sink;

import io.swagger.v3.oas.annotations.media.ArraySchema;
import io.swagger.v3.oas.annotations.media.Schema;

import java.util.Set;

import lombok.AccessLevel;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.experimental.FieldDefaults;

@FieldDefaults(level = AccessLevel.PRIVATE)
@Getter @Setter @NoArgsConstructor
public class SinksBulkJson {

    /**
     * A Set drops any duplicate IDs in the JSON array. The field stays null if the array is left
     * out.
     */
    @ArraySchema(schema = @Schema(description = "Array of IDs of sinks to unassign from any zones"))
    private Set<Integer> sinkIds;
}
