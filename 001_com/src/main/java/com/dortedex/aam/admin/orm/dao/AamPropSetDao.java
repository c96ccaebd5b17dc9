/*
 * Declares persistence for AamPropSet rows: saving, loading by id with or without an Optional,
 * finding by device source or by prop source ids, and removing prop set sources.
 */
package com.dortedex.aam.admin.orm.dao;

import com.dortedex.aam.admin.db.model.sub.AamPropSet;

import java.util.List;
import java.util.Optional;

public interface AamPropSetDao {

    void save(AamPropSet aamPropSet);

    Optional<AamPropSet> getOpt(Integer id);

    AamPropSet get(Integer id);

    List<AamPropSet> findByDevSource(Integer devSourceId);

    List<AamPropSet> findByPropSourceIds(List<Integer> propSourceIds);

    void removePropSetSources(List<Integer> propSourceIds);
}
