/*
 * Declares the single write operation for AamTextSource rows; nothing is read back through this
 * interface.
 */
package com.dortedex.aam.admin.orm.dao;

import com.dortedex.aam.admin.db.model.sub.AamTextSource;

public interface AamTextSourceDao {

    /**
     * Inserts a new row; the generated id is set on the entity.
     */
    void save(AamTextSource aamTextSource);
}
