/*
 * Keyed by the port's virtaddr, which is passed in rather than generated. For example, udpfrom
 * 10000 with udpto 10099 gives the port 100 UDP ports.
 */
package com.dortedex.aam.admin.db.model.base;

import cz.nn.nnmapper.Id;
import cz.nn.nnmapper.IdType;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * Columns of media_rtp_interface: the UDP port range udpfrom..udpto (inclusive) a port uses for
 * RTP.
 */
@Getter
@Setter
@ToString
public class MediaRtpInterfaceBase {

    @Id(type = IdType.PASSED)
    protected Integer virtaddr;
    protected Integer udpfrom;
    protected Integer udpto;
}
