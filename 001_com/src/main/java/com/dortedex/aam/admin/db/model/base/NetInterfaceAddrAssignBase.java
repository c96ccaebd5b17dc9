/*
 * Maps one net_interface_addr_assign row, a link row joining an interface address id, an address
 * type id and a node, with a key generated on insert.
 */
package com.dortedex.aam.admin.db.model.base;

import cz.nn.nnmapper.Id;
import cz.nn.nnmapper.IdType;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * Columns of net_interface_addr_assign: on node nodeid, address addrid serves address type
 * addrtypeid.
 */
@Getter
@Setter
@ToString
public class NetInterfaceAddrAssignBase {

    @Id(type = IdType.IDENTITY)
    protected Integer id;
    protected Integer addrid;
    protected Integer addrtypeid;
    protected Integer nodeid;
}
