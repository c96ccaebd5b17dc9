package com.dortedex.aam.admin.orm.dao.telephony;

import com.dortedex.aam.admin.db.model.sub.CctProperties;

/**
 * Telephony property sets (cct_properties).
 */
public interface CctPropertiesDao {
    /**
     * Deleting a missing row, or a null id, is no error.
     */
    void delete(Integer id);

    /**
     * Inserts a new property set (its generated id is set) or updates an existing one.
     */
    void save(CctProperties cctProperties);
}
