/*
 * Saves and deletes a prop's per-category volume settings; delete goes by the entity's id.
 */
package com.dortedex.aam.admin.orm.dao;

import com.dortedex.aam.admin.db.model.sub.AamPropCategory;

/**
 * Volume settings of a prop per source category.
 */
public interface AamPropCategoryDao {
    void save(AamPropCategory aamPropCategory);

    void delete(AamPropCategory aamPropCategory);
}
