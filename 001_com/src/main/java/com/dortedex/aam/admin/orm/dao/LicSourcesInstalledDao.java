/*
 * Contract for storing licence uploads and finding one by id or the newest in a given state.
 */
package com.dortedex.aam.admin.orm.dao;

import com.dortedex.aam.admin.db.model.sub.LicSourcesInstalled;

import java.util.Optional;

/**
 * Uploaded licences (lic_sources_installed) and the state the licence manager gives them.
 */
public interface LicSourcesInstalledDao {
    /**
     * Inserts a new row (its generated id is set) or updates an existing one.
     */
    void save(LicSourcesInstalled licSourcesInstalled);
    Optional<LicSourcesInstalled> findById(Integer id);
    /**
     * The newest upload in the given state {LicEState}, if any.
     */
    Optional<LicSourcesInstalled> findLatestByState(int state);
}
