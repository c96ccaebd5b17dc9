/*
 * Groups three independent media sections of a SIP server. A body such as {"srtpMode":"ENABLE"}
 * carries only the SRTP mode and leaves rtpInterface and rtpCodecs null.
 */
package com.dortedex.aam.admin.apiweb.v1.controller.sipserver;

import com.dortedex.aam.admin.apiweb.v1.controller.sipport.MediaRtpCodecsJson;
import com.dortedex.aam.admin.apiweb.v1.controller.sipport.MediaRtpInterfaceJson;

import cz.nn.netspeaker.common.gen.enums.SwESdpSecurityMode;

import io.swagger.v3.oas.annotations.media.Schema;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * Media settings of a SIP server. A section left null is not changed.
 */
@Getter
@Setter
@NoArgsConstructor
public class MediaJson {

    @Schema(description = "RTP interface")
    private MediaRtpInterfaceJson rtpInterface;

    @Schema(description = "Audio codecs")
    private MediaRtpCodecsJson rtpCodecs;

    /**
     * An enum from the shared generated library, read and written by its constant name.
     */
    @Schema(example = "DISABLE", description = "SRTP mode. Supported values: ENABLE, DEMAND, DISABLE")
    private SwESdpSecurityMode srtpMode;
}
