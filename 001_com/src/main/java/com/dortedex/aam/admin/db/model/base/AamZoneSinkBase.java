/*
 * Each row pairs one zoneid with one sinkid, so assigning a sink to two zones takes two rows.
 */
package com.dortedex.aam.admin.db.model.base;

import cz.nn.nnmapper.Id;
import cz.nn.nnmapper.IdType;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * Columns of aam_zone_sink: a device sink assigned to a zone.
 */
@Getter
@Setter
@ToString
public class AamZoneSinkBase {

    @Id(type = IdType.IDENTITY)
    protected Integer id;
    protected Integer zoneid;
    protected Integer sinkid;
}
