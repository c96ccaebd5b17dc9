/*
 * Lombok bean holding one statistics snapshot of a sink for the public API. It covers which node
 * and source the sink belongs to, when the snapshot was last updated, the address and type of the
 * stream it receives, and the counters of its playback.
 */
package com.dortedex.aam.admin.publicapi.sinkstat;

import cz.nn.netspeaker.common.gen.enums.NetspkEAamStreamType;

import io.swagger.v3.oas.annotations.media.Schema;

import java.time.LocalDateTime;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * Public API statistics of one sink. The IDs are strings, the counters as the engine wrote them.
 */
@Getter
@Setter
@NoArgsConstructor
public class SinkstatJson {

    @Schema(example = "12", description = "ID of the sink")
    private String sinkid;
    @Schema(example = "3", description = "ID of the node")
    private String nodeid;
    @Schema(example = "5", description = "ID of the playing source, null when nothing plays")
    private String sourceid;
    @Schema(description = "Time of the last update")
    private LocalDateTime updatetime;
    /**
     * The counters below without schema text are boxed types, so a value the snapshot lacks is
     * serialized as null instead of 0.
     */
    private Integer avrdelay;
    private Integer correction;
    private Integer gain;
    @Schema(example = "1.2.3.5", description = "IP address")
    private String ipaddr;
    private Integer latency;
    private Integer lost;
    private Boolean mute;
    private Integer overrun;
    private Integer resync;
    private Integer rx;
    private Integer underrun;
    @Schema(example = "MCAST", description = "Type of the stream")
    private NetspkEAamStreamType streamType;
}
