/*
 * Maps one RTP payload type of a source (sourceid) to the audio properties it carries: codec,
 * channel layout, sample rate, sample format and bitrate, each as an integer code.
 */
package com.dortedex.aam.admin.db.model.base;

import cz.nn.nnmapper.Id;
import cz.nn.nnmapper.IdType;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
public class AamRtpSourcePtBase {

    @Id(type = IdType.IDENTITY)
    protected Integer id;
    protected Integer sourceid;
    protected Integer payloadtype;
    protected Integer audiopropCodec;
    protected Integer audiopropChannellayout;
    protected Integer audiopropSamplerate;
    protected Integer audiopropSampleformat;
    protected Integer audiopropBitrate;
}
