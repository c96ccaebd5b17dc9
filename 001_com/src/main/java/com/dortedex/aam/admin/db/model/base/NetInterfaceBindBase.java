/*
 * Maps one net_interface_bind row: objecttype holds the enum code and objectid an id in whichever
 * table that type selects, so the two are read together.
 */
package com.dortedex.aam.admin.db.model.base;

import cz.nn.nnmapper.Id;
import cz.nn.nnmapper.IdType;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * Columns of net_interface_bind: binds an object {NetEInterfaceBindType} to an address type.
 */
@Getter
@Setter
@ToString
public class NetInterfaceBindBase {

    @Id(type = IdType.IDENTITY)
    protected Integer id;
    protected Integer addrtypeid;
    protected Integer objecttype;
    protected Integer objectid;
}
