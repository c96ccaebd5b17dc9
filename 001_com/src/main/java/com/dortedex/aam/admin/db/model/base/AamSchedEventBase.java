/*
 * Holds one scheduled event's step and mode, the object it acts on (objecttype, objectid) and its
 * queueid.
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
public class AamSchedEventBase {

    /**
     * The scheduler's id, set by the caller; nothing generates it.
     */
    @Id(type = IdType.PASSED)
    protected Integer id;
    protected Integer step;
    protected Integer mode;
    protected Integer objecttype;
    protected Integer objectid;
    protected Integer queueid;
}
