/*
 * Maps one net_interface_addr_type row; type holds the enum code as an Integer, and name and
 * implicit are plain columns with Lombok accessors.
 */
package com.dortedex.aam.admin.db.model.base;

import cz.nn.nnmapper.Id;
import cz.nn.nnmapper.IdType;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * Columns of net_interface_addr_type: the roles an address can be given {NetEInterfaceAddrType}.
 */
@Getter
@Setter
@ToString
public class NetInterfaceAddrTypeBase {

    @Id(type = IdType.IDENTITY)
    protected Integer id;
    protected String name;
    protected Boolean implicit;
    protected Integer type;
}
