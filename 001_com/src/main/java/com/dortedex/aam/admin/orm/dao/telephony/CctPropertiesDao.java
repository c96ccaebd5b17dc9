package com.dortedex.aam.admin.orm.dao.telephony;

/**
 * Telephony property sets (cct_properties).
 */
public interface CctPropertiesDao {
    /**
     * Deleting a missing row, or a null id, is no error.
     */
    void delete(Integer id);
}
