/*
 * Declares lookup, save and bulk delete of address ranges.
 */
package com.dortedex.aam.admin.orm.dao;

import com.dortedex.aam.admin.db.model.sub.NetAddrRange;

import cz.nn.netspeaker.common.gen.enums.NetEAddrRangeType;

/**
 * Address and port ranges (net_addr_range).
 */
public interface NetAddrRangeDao {
    /**
     * The first range of the type; NoRecordException when there is none.
     */
    NetAddrRange loadByType(NetEAddrRangeType type);
    /**
     * Inserts a new range (its generated id is set) or updates an existing one.
     */
    void save(NetAddrRange netAddrRange);
    /**
     * Removes every range whose containerid equals the argument and leaves the container row in
     * place.
     */
    void deleteByContainerId(Integer containerId);
}
