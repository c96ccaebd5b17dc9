/*
 * Contract for reading a net source together with its entries, and for saving the net source row.
 */
package com.dortedex.aam.admin.orm.dao;

import com.dortedex.aam.admin.db.model.sub.MediaNetSource;

public interface MediaNetSourceDao {

    /**
     * Loads the net source with its entries; throws NoRecordException for an unknown id.
     */
    MediaNetSource getNetSource(Integer id);

    /**
     * Saves only the net source row; the entries belong to the engine.
     */
    void save(MediaNetSource mediaNetSource);
}
