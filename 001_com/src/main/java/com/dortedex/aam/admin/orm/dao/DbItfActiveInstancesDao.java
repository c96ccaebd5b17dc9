package com.dortedex.aam.admin.orm.dao;

import com.dortedex.aam.admin.db.model.sub.DbItfActiveInstances;

import java.util.Optional;

/**
 * Nodes that are running now.
 */
public interface DbItfActiveInstancesDao {
    /**
     * The running node with the lowest id, empty when none runs.
     */
    Optional<DbItfActiveInstances> getActiveInstance();
}
