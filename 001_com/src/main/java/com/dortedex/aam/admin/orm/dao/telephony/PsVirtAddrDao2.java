package com.dortedex.aam.admin.orm.dao.telephony;

import com.dortedex.aam.admin.db.model.sub.PsVirtAddr;

/**
 * Virtual port addresses (ps_virt_addr).
 */
public interface PsVirtAddrDao2 {
    /**
     * Throws NoRecordException when there is no such address.
     */
    PsVirtAddr loadPsVirt(int virtaddr);
    /**
     * Inserts a new address (its generated virtaddr is set) or updates an existing one.
     */
    void save(PsVirtAddr psVirtAddr);
    /**
     * Rows keyed by the address (media settings, port state) go with it.
     */
    void deleteByVirtaddr(int virtaddr);
}
