/*
 * Contract for reading, adding and removing the hardware endpoint binds of one device source.
 */
package com.dortedex.aam.admin.orm.dao;

import com.dortedex.aam.admin.db.model.sub.MediaHwEndpointBind;

import java.util.List;

/**
 * Binds of hardware endpoints to device sources (objecttype AAM_DEV_SOURCE).
 */
public interface MediaHwEndpointBindDao {

    /**
     * Binds of the source, each with its endpoint and node.
     */
    List<MediaHwEndpointBind> getBinds(Integer sourceId);

    void save(MediaHwEndpointBind mediaHwEndpointBind);

    void removeBind(Integer sourceId, Integer endpointId);

    void removeBinds(Integer sourceId);
}
