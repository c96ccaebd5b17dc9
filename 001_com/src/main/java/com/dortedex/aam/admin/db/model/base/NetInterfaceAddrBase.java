/*
 * Maps one net_interface_addr row: ipaddr is kept as text, interfaceid ties it to its interface,
 * and nodeid is a boxed Integer so it can hold the null wildcard.
 */
package com.dortedex.aam.admin.db.model.base;

import cz.nn.nnmapper.Id;
import cz.nn.nnmapper.IdType;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * Columns of net_interface_addr: an IP address of an interface. A null nodeid marks an address
 * valid on every node (the 0.0.0.0 wildcard).
 */
@Getter
@Setter
@ToString
public class NetInterfaceAddrBase {

    @Id(type = IdType.IDENTITY)
    protected Integer id;
    protected Integer interfaceid;
    protected Integer nodeid;
    protected String ipaddr;
}
