/*
 * Ties one control of an accessory (accessoryid, controlid) to a target given by targettype and
 * targetid.
 */
package com.dortedex.aam.admin.db.model.base;

import cz.nn.nnmapper.Id;
import cz.nn.nnmapper.IdType;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * Columns of aam_dev_accessory_control: a button of an accessory and its target.
 */
@Getter
@Setter
@ToString
public class AamDevAccessoryControlBase {

    @Id(type = IdType.IDENTITY)
    protected Integer id;
    protected Integer accessoryid;
    protected Integer controlid;
    protected Integer type;
    protected Integer targettype;
    protected Integer targetid;
    protected String name;
    /**
     * Boxed Boolean, unlike the primitive enable of AamDevAccessoryBase, so null stays apart from
     * false and Lombok names the getter getEnable.
     */
    protected Boolean enable;
}
