package com.dortedex.aam.admin.orm.dao;

import com.dortedex.aam.admin.db.model.sub.MediaHwEndpoint;

public interface MediaHwEndpointDao {

    /**
     * Throws NoRecordException for an unknown id.
     */
    MediaHwEndpoint getMedia(Integer id);
}
