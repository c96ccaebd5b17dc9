/*
 * Access to media libraries: all of them in id order, one by id as an Optional, the one holding a
 * source category, and saving.
 */
package com.dortedex.aam.admin.orm.dao;

import com.dortedex.aam.admin.db.model.sub.AamLibrary;

import cz.nn.netspeaker.common.gen.enums.NetspkEAamSourceCategory;

import java.util.List;
import java.util.Optional;

public interface AamLibraryDao {

    List<AamLibrary> findAll();

    Optional<AamLibrary> findById(Integer id);

    /**
     * Throws NoRecordException when no library has the category.
     */
    AamLibrary findByCategory(NetspkEAamSourceCategory category);

    void save(AamLibrary aamLibrary);
}
