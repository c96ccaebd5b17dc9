/*
 * Describes an accessory of a device (devid) with its endpoint, a type code, a name and an enable
 * flag.
 */
package com.dortedex.aam.admin.db.model.base;

import cz.nn.nnmapper.Id;
import cz.nn.nnmapper.IdType;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * Columns of aam_dev_accessory.
 */
@Getter
@Setter
@ToString
public class AamDevAccessoryBase {

    @Id(type = IdType.IDENTITY)
    protected Integer id;
    protected Integer devid;
    protected Integer endpointid;
    protected Integer type;
    protected String name;
    /**
     * Primitive boolean, so it reads false when never set and Lombok names its getter isEnable.
     */
    protected boolean enable;
}
