package com.dortedex.aam.admin.orm.dao;

import com.dortedex.aam.admin.db.model.sub.AamDevAll;

/**
 * Discovered devices, read together with their assigned aam_dev row.
 */
public interface AamDisDevDao {
    /**
     * Throws AxisErrorException with status 404 when no device has the MAC.
     */
    AamDevAll getDevice(String mac);
}
