/*
 * Contract for reading the entries of one net source and deleting them all.
 */
package com.dortedex.aam.admin.orm.dao;

import com.dortedex.aam.admin.db.model.sub.MediaNetSourceEntry;

import java.util.List;

public interface MediaNetSourceEntryDao {

    /**
     * Entries in insertion (id) order, so the last one is the newest.
     */
    List<MediaNetSourceEntry> loadBySourceId(Integer sourceId);

    void deleteAllWithSourceId(Integer sourceId);
}
