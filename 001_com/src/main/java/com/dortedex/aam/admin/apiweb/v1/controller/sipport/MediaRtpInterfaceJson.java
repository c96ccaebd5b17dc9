/*
 * RTP address reference plus an inclusive UDP port range. With the example values 10000 to 10999,
 * the range holds 1000 ports. Lombok's toString prints all three fields.
 */
package com.dortedex.aam.admin.apiweb.v1.controller.sipport;

import io.swagger.v3.oas.annotations.media.Schema;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * RTP interface of a SIP server: address and UDP port range.
 */
@Getter
@Setter
@NoArgsConstructor
@ToString
public class MediaRtpInterfaceJson {

    @Schema(example = "1", description = "ID of the interface address")
    private Integer netInterfaceAddrId;

    @Schema(example = "10000", description = "First UDP port")
    private Integer udpFrom;

    @Schema(example = "10999", description = "Last UDP port")
    private Integer udpTo;
}
