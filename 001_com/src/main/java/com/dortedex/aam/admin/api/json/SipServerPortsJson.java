/*
 * Suggested TCP, UDP and TLS ports for a SIP server.
 */
package com.dortedex.aam.admin.api.json;

import io.swagger.v3.oas.annotations.media.Schema;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * Suggested ports for a SIP server.
 */
@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
public class SipServerPortsJson {

    @Schema(example = "5060", description = "TCP port")
    private Integer tcpPort;

    @Schema(example = "5060", description = "UDP port")
    private Integer udpPort;

    @Schema(example = "5061", description = "TLS port")
    private Integer tlsPort;
}
