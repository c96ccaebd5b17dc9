/*
 * Describes how an RTP source receives its stream: a listening port, an optional multicast group,
 * an optional sender filter, and timing and payload-type settings. Each address pairs with a use
 * flag that says whether that address applies.
 */
package com.dortedex.aam.admin.api.json;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.List;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * RTP source.
 */
@Getter
@Setter
@NoArgsConstructor
public class SourceTypeRtpJson {

    @Schema(example = "5004", description = "UDP port the source listens on")
    private Integer listeningPort;

    @Schema(example = "239.0.0.1", description = "Multicast group")
    private String multicastIpAddr;

    /**
     * A primitive boolean, so an absent value binds as false and the multicast address then goes
     * unused. The Integer fields stay null when absent.
     */
    @Schema(example = "false", description = "Join the multicast group")
    private boolean useMulticastIpAddr;

    @Schema(example = "192.168.1.10", description = "Accepted sender address")
    private String originIpAddr;

    @Schema(example = "5004", description = "Accepted sender port")
    private Integer originPort;

    /**
     * Decides whether originIpAddr and originPort take effect. Like the multicast flag, it is
     * false unless it is sent.
     */
    @Schema(example = "false", description = "Accept only the given sender")
    private boolean useOriginIpAddr;

    @Schema(example = "1000", description = "Dropout time")
    private Integer dropoutTime;

    @Schema(example = "100", description = "Latency in range 0 to 10000, only for PAGING")
    private Integer latency;

    @Schema(description = "Payload types")
    private List<RtpPayloadTypeJson> payloadTypes;
}
