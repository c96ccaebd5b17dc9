/*
 * Declares lookups of address type rows.
 */
package com.dortedex.aam.admin.orm.dao;

import com.dortedex.aam.admin.db.model.sub.NetInterfaceAddrType;

import cz.nn.netspeaker.common.gen.enums.NetEInterfaceAddrType;

import java.util.List;

/**
 * Address types (net_interface_addr_type).
 */
public interface NetInterfaceAddrTypeDao {
    /**
     * The one row of the type; 500 AxisErrorException when there is none or more than one.
     */
    NetInterfaceAddrType getNetInterfaceAddrType(NetEInterfaceAddrType type);
    /**
     * Returns every address type row in ascending id order, with no filter.
     */
    List<NetInterfaceAddrType> loadAll();
}
