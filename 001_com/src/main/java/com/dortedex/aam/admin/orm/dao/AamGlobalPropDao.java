/*
 * Loads and saves the global properties row and offers a cache invalidation hook to callers.
 */
package com.dortedex.aam.admin.orm.dao;

import com.dortedex.aam.admin.db.model.sub.AamGlobalProp;

/**
 * The single row of global properties, read afresh on each lookup.
 */
public interface AamGlobalPropDao {
    AamGlobalProp getAamGlobalProp();

    void saveAamGlobalProp(AamGlobalProp aamGlobalProp);

    void invalidateCache();
}
