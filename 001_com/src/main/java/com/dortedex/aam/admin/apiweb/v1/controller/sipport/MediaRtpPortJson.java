/*
 * Carries the mediation type as a free String, not an enum, so values outside the three listed
 * ones are not rejected when the JSON is parsed.
 */
package com.dortedex.aam.admin.apiweb.v1.controller.sipport;

import io.swagger.v3.oas.annotations.media.Schema;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * Media handling of the RTP port of a SIP server.
 */
@Getter
@Setter
@NoArgsConstructor
@ToString
public class MediaRtpPortJson {

    @Schema(example = "SYMM_SEND", description = "Mediation type. Supported values: FULL_TRANSCODING, NET_TRANSCODING, SYMM_SEND")
    private String mediationType;
}
