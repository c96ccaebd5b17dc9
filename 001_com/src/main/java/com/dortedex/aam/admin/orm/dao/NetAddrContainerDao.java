package com.dortedex.aam.admin.orm.dao;

import com.dortedex.aam.admin.db.model.sub.NetAddrContainer;

/**
 * Address containers (net_addr_container) with their ranges.
 */
public interface NetAddrContainerDao {
    /**
     * The container of the owner with its ranges; NoRecordException when the owner has none.
     */
    NetAddrContainer getNetAddrContainer(int ownerType, Integer ownerId);
    /**
     * Saves the container only, not its ranges; a new one gets its generated id.
     */
    void save(NetAddrContainer netAddrContainer);
}
