package com.dortedex.aam.admin.orm.dao;

import com.dortedex.aam.admin.db.model.sub.NetInterfaceAddrAssign;

import java.util.List;

/**
 * Assignments of addresses to address types per node (net_interface_addr_assign).
 */
public interface NetInterfaceAddrAssignDao {
    /**
     * Assignments of the node, each with its address type.
     */
    List<NetInterfaceAddrAssign> getAssignedInterfaces(int nodeId);
    /**
     * Assigning an existing assignment again is no error.
     */
    void assign(Integer addrTypeId, Integer addrId, int nodeId);
    /**
     * Removing a missing assignment is no error.
     */
    void unassign(Integer addrTypeId, Integer addrId, int nodeId);
}
