/*
 * Lombok bean listing the media hardware bindings of a hardware endpoint source, each naming the
 * hardware and the node it sits on.
 */
package com.dortedex.aam.admin.publicapi.source;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.List;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * Public API hardware endpoint source: the media hardware bound to it.
 */
@Getter
@Setter
@NoArgsConstructor
public class HwEndpointJson {

    @Schema(description = "Bound media hardware")
    private List<MediaHwBindJson> hws;
}
