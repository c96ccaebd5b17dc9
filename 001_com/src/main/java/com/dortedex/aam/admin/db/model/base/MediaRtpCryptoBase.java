/*
 * All rows for one port share its virtaddr, one row per suite, with priority setting the order of
 * the suites.
 */
package com.dortedex.aam.admin.db.model.base;

import cz.nn.nnmapper.Id;
import cz.nn.nnmapper.IdType;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * Columns of media_rtp_crypto: one SRTP crypto suite {SdpECryptoSuite} offered by a port.
 */
@Getter
@Setter
@ToString
public class MediaRtpCryptoBase {

    @Id(type = IdType.IDENTITY)
    protected Integer id;
    protected Integer virtaddr;
    protected Integer suite;
    protected Integer priority;
}
