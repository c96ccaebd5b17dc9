/*
 * Reads source categories by type code or all at once.
 */
package com.dortedex.aam.admin.orm.dao;

import com.dortedex.aam.admin.db.model.sub.AamCategory;

import java.util.List;

/**
 * Source categories, one row per NetspkEAamSourceCategory.
 */
public interface AamCategoryDao {
    /**
     * Throws NoRecordException when no category has the type code.
     */
    AamCategory getByType(int type);

    /**
     * Returns the categories ordered by type code.
     */
    List<AamCategory> getAll();
}
