/*
 * Physical zone path of one sink of a content zone.
 */
package com.dortedex.aam.admin.api.json;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.List;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * Physical zone path of one sink of a content zone.
 */
@Getter
@Setter
@NoArgsConstructor
@EqualsAndHashCode
public class SinkPathJson {

    @Schema(example = "1", description = "ID of sink")
    private Integer sinkId;

    @Schema(description = "Physical zone path, from the zone up to the root")
    private List<IndividualPathJson> path;
}
