/*
 * Loads a device source input by id and offers two writes: a full save, and an update that keeps
 * stored values wherever a field is null.
 */
package com.dortedex.aam.admin.orm.dao;

import com.dortedex.aam.admin.db.model.sub.AamDevSourceInput;

public interface AamDevSourceInputDao {

    AamDevSourceInput getAamDevSourceInput(Integer id);

    /**
     * Inserts a new row (or updates one with an id); the generated id is set on the entity.
     */
    void save(AamDevSourceInput aamDevSourceInput);

    /**
     * Null fields keep their stored values.
     */
    void update(AamDevSourceInput aamDevSourceInput);
}
