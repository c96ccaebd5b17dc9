/*
 * Loads and stores net_web_proxy rows as NetWebProxy objects, by any id or as the fixed row.
 */
package cz.nn.admin.certificates.dao;

import cz.nn.admin.certificates.model.sub.NetWebProxy;

/**
 * Web access settings (net_web_proxy); row 1 is the one in use.
 */
public interface NetWebProxyDao {
    /**
     * Throws NoRecordException when there is no such row.
     */
    NetWebProxy get(Integer id);
    /**
     * Row 1; NoRecordException when it is missing.
     */
    NetWebProxy getOne();
    /**
     * Stores the given object; the interface offers no insert or delete of its own.
     */
    void update(NetWebProxy netWebProxy);
}
