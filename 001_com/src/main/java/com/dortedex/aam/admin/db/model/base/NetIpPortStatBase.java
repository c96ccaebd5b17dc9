/*
 * Maps one net_ip_port_stat row, a port in use on node nodeid at address addrid; protocol, own and
 * the other columns are boxed values that may be null.
 */
package com.dortedex.aam.admin.db.model.base;

import cz.nn.nnmapper.Id;
import cz.nn.nnmapper.IdType;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * Columns of net_ip_port_stat: ports in use on a node, written by the engine. protocol is the IP
 * protocol number (6 TCP, 17 UDP); own is true for ports of this system.
 */
@Getter
@Setter
@ToString
public class NetIpPortStatBase {

    @Id(type = IdType.IDENTITY)
    protected Integer id;
    protected Integer nodeid;
    protected Integer addrid;
    protected Integer protocol;
    protected Integer port;
    protected Integer range;
    protected Boolean own;
    protected Integer update;
}
