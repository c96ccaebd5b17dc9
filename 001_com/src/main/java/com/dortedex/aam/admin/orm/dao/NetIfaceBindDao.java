package com.dortedex.aam.admin.orm.dao;

import com.dortedex.aam.admin.db.model.sub.NetInterfaceBind;

import java.util.Optional;

/**
 * Bindings of objects to address types (net_interface_bind).
 */
public interface NetIfaceBindDao {
    /**
     * Inserts a new binding (its generated id is set) or updates an existing one.
     */
    void saveNetInterfaceBind(NetInterfaceBind netInterfaceBind);

    /**
     * The first binding of the object, by id.
     */
    Optional<NetInterfaceBind> findByObject(int objectType, int objectId);
}
