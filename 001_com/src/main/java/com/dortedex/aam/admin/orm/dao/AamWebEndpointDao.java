/*
 * Declares loading an AamWebEndpoint by id and saving one; this interface has no listing or
 * deletion.
 */
package com.dortedex.aam.admin.orm.dao;

import com.dortedex.aam.admin.db.model.sub.AamWebEndpoint;

public interface AamWebEndpointDao {

    /**
     * Throws NoRecordException for an unknown id.
     */
    AamWebEndpoint getAamWebEndpoint(Integer id);

    void save(AamWebEndpoint aamWebEndpoint);
}
