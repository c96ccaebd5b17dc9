/*
 * Queues a command code with a state, a remove flag and three generic integer arguments (int1 to
 * int3). It also holds a resultType and resultId pair.
 */
package com.dortedex.aam.admin.db.model.base;

import cz.nn.nnmapper.Id;
import cz.nn.nnmapper.IdType;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * Columns of aam_maintenance: a command queued for the audio engine.
 */
@Getter
@Setter
@ToString
public class AamMaintenanceBase {

    @Id(type = IdType.IDENTITY)
    protected Integer id;
    protected Integer command;
    protected Integer state;
    protected Boolean remove;
    protected Integer int1;
    protected Integer int2;
    protected Integer int3;
    protected Integer resultType;
    protected Integer resultId;
}
