/*
 * All rows for a port share its virtaddr, one row per codec, and priority sets their order.
 * payloadtype is stored per codec.
 */
package com.dortedex.aam.admin.db.model.base;

import cz.nn.nnmapper.Id;
import cz.nn.nnmapper.IdType;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * Columns of media_rtp_codec: one offered codec {SdpERtpCodec} of a port, with priority and RTP
 * payload type.
 */
@Getter
@Setter
@ToString
public class MediaRtpCodecBase {

    @Id(type = IdType.IDENTITY)
    protected Integer id;
    protected Integer virtaddr;
    protected Integer codec;
    protected Integer priority;
    protected Integer payloadtype;
}
