/*
 * Volume and mute settings for a sink, with Lombok-generated accessors.
 */
package com.dortedex.aam.admin.apiweb.v1.controller.sink;

import cz.nn.netspeaker.common.gen.enums.NetspkEAamDefaultBool;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import org.hibernate.validator.constraints.Range;

@Getter
@Setter
@NoArgsConstructor
public class SinkVolumePropJson {

    /**
     * The range is inclusive, so -20 passes and 3 fails; a null volume also passes.
     */
    @Range(min = -96, max = 0)
    private Integer volume;

    private NetspkEAamDefaultBool muted;

}
