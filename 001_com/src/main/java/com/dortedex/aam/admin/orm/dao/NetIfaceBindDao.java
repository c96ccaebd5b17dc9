package com.dortedex.aam.admin.orm.dao;

import com.dortedex.aam.admin.db.model.sub.NetInterfaceBind;

/**
 * Bindings of objects to address types (net_interface_bind).
 */
public interface NetIfaceBindDao {
    /**
     * Inserts a new binding (its generated id is set) or updates an existing one.
     */
    void saveNetInterfaceBind(NetInterfaceBind netInterfaceBind);
}
