/*
 * Declares reading all nodes of the installation, and reading one node by id.
 */
package com.dortedex.aam.admin.orm.dao;

import com.dortedex.aam.admin.db.model.sub.DbItfInstances;

import java.util.List;

/**
 * Nodes of the installation.
 */
public interface DbItfInstancesDao {
    List<DbItfInstances> getAll();

    /**
     * Null when there is no such node.
     */
    DbItfInstances getById(Integer id);
}
