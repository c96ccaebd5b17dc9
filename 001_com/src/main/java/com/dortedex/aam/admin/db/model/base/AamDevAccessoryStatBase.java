/*
 * Holds one accessory's state code. The key is passed in rather than generated, and accessoryid
 * sits alongside it.
 */
package com.dortedex.aam.admin.db.model.base;

import cz.nn.nnmapper.Id;
import cz.nn.nnmapper.IdType;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * Columns of aam_dev_accessory_stat, filled by the audio engine.
 */
@Getter
@Setter
@ToString
public class AamDevAccessoryStatBase {

    /**
     * Equals the accessory id.
     */
    @Id(type = IdType.PASSED)
    protected Integer id;
    protected Integer accessoryid;
    protected Integer state;
}
