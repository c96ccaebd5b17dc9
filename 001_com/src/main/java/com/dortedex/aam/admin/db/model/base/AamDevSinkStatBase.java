/*
 * Keeps one sink's latest playback statistics, keyed by a sink id that is passed in rather than
 * generated. Every field is boxed, so a column not yet filled reads as null. stream_type keeps the
 * column's underscore in its accessor names, getStream_type and setStream_type.
 */
package com.dortedex.aam.admin.db.model.base;

import cz.nn.nnmapper.Id;
import cz.nn.nnmapper.IdType;

import java.time.LocalDateTime;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * Columns of aam_dev_sink_stat, filled by the audio engine. Keyed by the sink id.
 */
@Getter
@Setter
@ToString
public class AamDevSinkStatBase {

    @Id(type = IdType.PASSED)
    protected Integer sinkid;
    protected Integer sourceid;
    protected Integer propid;
    protected LocalDateTime updatetime;
    protected Integer avrdelay;
    protected Integer correction;
    protected Integer gain;
    protected String ipaddr;
    protected Integer latency;
    protected Integer lost;
    protected Boolean mute;
    protected Integer nodeid;
    protected Integer overrun;
    protected Integer resync;
    protected Integer rx;
    protected Integer underrun;
    protected Integer stream_type;
}
