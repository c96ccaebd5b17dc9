package com.dortedex.aam.admin.orm.dao.telephony;

import com.dortedex.aam.admin.db.model.sub.CctPorts;

import java.util.Optional;

/**
 * Telephony ports (cct_ports), keyed by virtual address.
 */
public interface CctPortDao {
    Optional<CctPorts> loadById(int id);
    /**
     * Deleting a missing port is no error.
     */
    void delete(int id);
}
