/*
 * Keyed by virtaddr, passed in rather than generated, like MediaRtpInterfaceBase. longtermglitch
 * is a nullable Integer beside the flags bit set.
 */
package com.dortedex.aam.admin.db.model.base;

import cz.nn.nnmapper.Id;
import cz.nn.nnmapper.IdType;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * Columns of media_rtp_port: RTP settings of a port. flags holds MediaBRtpPortFlags bits.
 */
@Getter
@Setter
@ToString
public class MediaRtpPortBase {

    @Id(type = IdType.PASSED)
    protected Integer virtaddr;
    protected Integer flags;
    protected Integer longtermglitch;
}
