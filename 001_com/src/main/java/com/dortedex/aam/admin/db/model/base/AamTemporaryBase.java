/*
 * Records which object (objectid) of which type was marked, together with its siteid, userid and
 * nodeid.
 */
package com.dortedex.aam.admin.db.model.base;

import cz.nn.nnmapper.Id;
import cz.nn.nnmapper.IdType;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * Columns of aam_temporary: marks an object created for a single use.
 */
@Getter
@Setter
@ToString
public class AamTemporaryBase {

    @Id(type = IdType.IDENTITY)
    protected Integer id;
    protected Integer type;
    protected Integer objectid;
    protected Integer siteid;
    protected Integer userid;
    protected Integer nodeid;
}
