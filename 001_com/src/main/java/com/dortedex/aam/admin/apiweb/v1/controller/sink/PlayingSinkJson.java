/*
 * Mutable bean describing one sink's playback state: the sink and its device, the source it plays,
 * its calibration and final volumes, its mute flag and the source's category and type. Lombok
 * generates the no-arg constructor and all accessors.
 */
package com.dortedex.aam.admin.apiweb.v1.controller.sink;

import cz.nn.netspeaker.common.gen.enums.NetspkEAamDefaultBool;
import cz.nn.netspeaker.common.gen.enums.NetspkEAamSourceCategory;
import cz.nn.netspeaker.common.gen.enums.NetspkEAamSourceType;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@NoArgsConstructor
public class PlayingSinkJson {

    private Integer id;

    private String sinkName;

    private String deviceName;

    private Integer sourceId;

    private String sourceName;

    /**
     * Boxed Integer fields stay null until set.
     */
    private Integer calibrationVolume;

    private Integer finalVolume;

    private NetspkEAamDefaultBool muted;

    private NetspkEAamSourceCategory category;

    private NetspkEAamSourceType sourceType;
}
