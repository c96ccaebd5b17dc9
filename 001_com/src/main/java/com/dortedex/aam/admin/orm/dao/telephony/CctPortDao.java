/*
 * Declares loading, upserting and deleting a single telephony port by its integer id; a load
 * returns an empty Optional when the row is missing.
 */
package com.dortedex.aam.admin.orm.dao.telephony;

import com.dortedex.aam.admin.db.model.sub.CctPorts;

import java.util.Optional;

/**
 * Telephony ports (cct_ports), keyed by virtual address.
 */
public interface CctPortDao {
    Optional<CctPorts> loadById(int id);

    /**
     * Inserts the port or updates the row with its id.
     */
    void save(CctPorts cctPort);
    /**
     * Deleting a missing port is no error.
     */
    void delete(int id);
}
