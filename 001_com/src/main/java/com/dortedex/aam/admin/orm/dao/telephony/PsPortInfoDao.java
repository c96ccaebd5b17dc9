/*
 * Declares the single read of a port's state by virtual address; the result is empty when no row
 * exists.
 */
package com.dortedex.aam.admin.orm.dao.telephony;

import com.dortedex.aam.admin.db.model.sub.PsPortInfo;

import java.util.Optional;

/**
 * Port states (ps_port_info) written by the engine.
 */
public interface PsPortInfoDao {
    Optional<PsPortInfo> loadByVirtaddr(int virtaddr);
}
