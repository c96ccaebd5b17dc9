/*
 * Contract for reading hardware endpoints, one by id or all of them.
 */
package com.dortedex.aam.admin.orm.dao;

import com.dortedex.aam.admin.db.model.sub.MediaHwEndpoint;

import java.util.List;

public interface MediaHwEndpointDao {

    /**
     * Throws NoRecordException for an unknown id.
     */
    MediaHwEndpoint getMedia(Integer id);

    /**
     * Every endpoint, ordered by id.
     */
    List<MediaHwEndpoint> getAll();
}
