/*
 * Records a device sink's owning device, name, type code and linked property row (propid), plus
 * its output gain and volume, all as nullable values.
 */
package com.dortedex.aam.admin.db.model.base;

import cz.nn.nnmapper.Id;
import cz.nn.nnmapper.IdType;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * Columns of aam_dev_sink: an audio output of a device.
 */
@Getter
@Setter
@ToString
public class AamDevSinkBase {

    @Id(type = IdType.IDENTITY)
    protected Integer id;
    protected Integer devid;
    protected String name;
    protected Integer type;
    /**
     * For RTP sinks the id of the aam_rtp_source row.
     */
    protected Integer propid;
    protected Integer outputgain;
    protected Integer volume;
}
