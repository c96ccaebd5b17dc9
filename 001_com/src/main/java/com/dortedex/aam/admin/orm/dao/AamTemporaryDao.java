/*
 * Declares saving AamTemporary rows and listing the rows with a given type and object id.
 */
package com.dortedex.aam.admin.orm.dao;

import com.dortedex.aam.admin.db.model.sub.AamTemporary;

import java.util.List;

/**
 * Markers of objects made for a single use, which the engine cleans up.
 */
public interface AamTemporaryDao {
    void save(AamTemporary aamTemporary);

    List<AamTemporary> listByTypeAndObjectId(Integer type, Integer objectId);
}
