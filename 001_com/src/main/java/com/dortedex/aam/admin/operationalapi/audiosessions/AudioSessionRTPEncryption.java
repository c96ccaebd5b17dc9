/*
 * Carries the SRTP settings of an RTP session. Lombok generates the accessors and both the empty
 * and the all-fields constructor, whose parameter order follows the field order below.
 */
package com.dortedex.aam.admin.operationalapi.audiosessions;

import static io.swagger.v3.oas.annotations.media.Schema.RequiredMode.NOT_REQUIRED;

import cz.nn.netspeaker.common.gen.enums.SdpECryptoSuite;

import io.swagger.v3.oas.annotations.media.Schema;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * SRTP parameters of an RTP session.
 */
@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
@Schema(description = "RTP encryption object.")
public class AudioSessionRTPEncryption {

    /**
     * A boxed Boolean, so an absent flag stays null rather than false.
     */
    @Schema(description = "True when the stream is encrypted (SRTP).", example = "true", requiredMode = NOT_REQUIRED)
    Boolean encrypted;

    /**
     * This class does not itself check that the suite is present when encrypted is true.
     */
    @Schema(description = "Crypto suite. Required when encrypted.", example = "AES_CM_128_HMAC_SHA1_80", requiredMode = NOT_REQUIRED)
    SdpECryptoSuite cryptosuite;

    /**
     * Kept as Base64 text; this class does not decode or check it.
     */
    @Schema(description = "SRTP master key and salt, Base64 encoded. Required when encrypted.", requiredMode = NOT_REQUIRED)
    String srtpKey;
}
