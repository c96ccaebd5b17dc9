/*
 * Implements AamWebEndpointDao by building a new relation on every call: a plain one for
 * loadOneById and one with withNonInsertableNulls for saves.
 */
package com.dortedex.aam.admin.orm.dao;

import com.dortedex.aam.admin.db.model.sub.AamWebEndpoint;

import cz.nn.nnmapper.DSConf;
import cz.nn.nnmapper.Relation;

import org.springframework.stereotype.Component;

@Component
public class AamWebEndpointDaoImpl implements AamWebEndpointDao {

    private final DSConf dsConf;

    public AamWebEndpointDaoImpl(DSConf dsConf) {
        this.dsConf = dsConf;
    }

    @Override
    public AamWebEndpoint getAamWebEndpoint(Integer id) {
        return new Relation<>(AamWebEndpoint.class).loadOneById(dsConf, id);
    }

    @Override
    public void save(AamWebEndpoint aamWebEndpoint) {
        new Relation<>(AamWebEndpoint.class).withNonInsertableNulls().save(dsConf, aamWebEndpoint);
    }
}
