/*
 * Pairs two SRTP crypto suites with codes 1 and 2 and text copies of their names.
 */
package cz.nn.netspeaker.common.gen.enums;

import cz.nn.common.persistence.enums.HasCode;

import lombok.Getter;

/**
 * SRTP crypto suite, stored in media_rtp_crypto.suite and aam_rtp_source.cryptosuite. Code 0
 * means no suite and reads back as null.
 */
@Getter
public enum SdpECryptoSuite implements HasCode {

    /**
     * Codes start at 1, so each ordinal is one below its code, e.g. this constant has ordinal 0
     * and code 1.
     */
    AES_CM_128_HMAC_SHA1_80(1, "AES_CM_128_HMAC_SHA1_80"),
    AES_CM_128_HMAC_SHA1_32(2, "AES_CM_128_HMAC_SHA1_32");

    private final int code;
    private final String mn;

    SdpECryptoSuite(int code, String mn) {
        this.code = code;
        this.mn = mn;
    }

}
