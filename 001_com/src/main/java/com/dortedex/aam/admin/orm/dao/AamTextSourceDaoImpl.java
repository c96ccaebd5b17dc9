/*
 * Implements AamTextSourceDao by handing each entity to a relation built on every call with
 * withNonInsertableNulls; no relation is kept between calls.
 */
package com.dortedex.aam.admin.orm.dao;

import com.dortedex.aam.admin.db.model.sub.AamTextSource;

import cz.nn.nnmapper.DSConf;
import cz.nn.nnmapper.Relation;

import org.springframework.stereotype.Component;

@Component
public class AamTextSourceDaoImpl implements AamTextSourceDao {

    private final DSConf dsConf;

    public AamTextSourceDaoImpl(DSConf dsConf) {
        this.dsConf = dsConf;
    }

    @Override
    public void save(AamTextSource aamTextSource) {
        new Relation<>(AamTextSource.class).withNonInsertableNulls().save(dsConf, aamTextSource);
    }
}
