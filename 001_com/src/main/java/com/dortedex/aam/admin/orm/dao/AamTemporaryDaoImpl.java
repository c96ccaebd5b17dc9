/*
 * Implements AamTemporaryDao with one relation configured with withNonInsertableNulls, used both
 * for saves and for field lookups.
 */
package com.dortedex.aam.admin.orm.dao;

import com.dortedex.aam.admin.db.model.sub.AamTemporary;

import cz.nn.nnmapper.DSConf;
import cz.nn.nnmapper.Relation;

import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Component;

@Component
public class AamTemporaryDaoImpl implements AamTemporaryDao {

    private final DSConf dsConf;

    private final Relation<AamTemporary> relation = new Relation<>(AamTemporary.class).withNonInsertableNulls();

    public AamTemporaryDaoImpl(DSConf dsConf) {
        this.dsConf = dsConf;
    }

    @Override
    public void save(AamTemporary aamTemporary) {
        relation.save(dsConf, aamTemporary);
    }

    @Override
    public List<AamTemporary> listByTypeAndObjectId(Integer type, Integer objectId) {
        // A row must match both the type and objectid columns. A null for either argument throws
        // NullPointerException in Map.of, so no query is ever built for null values.
        return relation.loadManyByFields(dsConf, Map.of("type", type, "objectid", objectId));
    }
}
