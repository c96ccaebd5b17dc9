/*
 * Reads hardware endpoints through relations built on each call, without aliases or joins.
 */
package com.dortedex.aam.admin.orm.dao;

import com.dortedex.aam.admin.db.model.sub.MediaHwEndpoint;

import cz.nn.nnmapper.DSConf;
import cz.nn.nnmapper.Relation;

import java.util.List;

import org.springframework.stereotype.Component;

@Component
public class MediaHwEndpointDaoImpl implements MediaHwEndpointDao {

    private final DSConf dsConf;

    public MediaHwEndpointDaoImpl(DSConf dsConf) {
        this.dsConf = dsConf;
    }

    @Override
    public MediaHwEndpoint getMedia(Integer id) {
        // Loads only the endpoint row.
        return new Relation<>(MediaHwEndpoint.class).loadOneById(dsConf, id);
    }

    @Override
    public List<MediaHwEndpoint> getAll() {
        return new Relation<>(MediaHwEndpoint.class).loadManyAll(dsConf);
    }
}
