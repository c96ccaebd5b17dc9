/*
 * Declares read-only queries for interface addresses: per node, all of them, with their
 * assignments, by IP, and by assignment.
 */
package com.dortedex.aam.admin.orm.dao;

import com.dortedex.aam.admin.db.model.sub.NetInterfaceAddr;

import java.util.List;

/**
 * Interface addresses (net_interface_addr), each read with its interface.
 */
public interface NetInterfaceAddrDao {
    /**
     * Addresses of the node, plus those valid on every node (null nodeid).
     */
    List<NetInterfaceAddr> getNetInterfaces(int nodeId);
    /**
     * Returns every address, including the node-specific ones of all nodes, each with its
     * interface, ordered by id.
     */
    List<NetInterfaceAddr> getNetInterfaces();
    /**
     * All addresses with their type assignments and the assigned types.
     */
    List<NetInterfaceAddr> getNetInterfaceAddrFull();
    /**
     * Throws NoRecordException when no address has this IP.
     */
    NetInterfaceAddr getNetInterfaceAddrByIp(String ipaddr);
    /**
     * The address assigned on the node to the address type; NoRecordException when there is none.
     */
    NetInterfaceAddr getNetInterfaceAssigned(int nodeId, int addrTypeId);
}
