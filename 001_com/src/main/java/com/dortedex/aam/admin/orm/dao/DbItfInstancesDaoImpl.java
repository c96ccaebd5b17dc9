/*
 * Reads nodes through a Relation aliased dii with the injected DSConf. getAll returns them sorted
 * by id, and getById loads one by its id.
 */
package com.dortedex.aam.admin.orm.dao;

import com.dortedex.aam.admin.db.model.sub.DbItfInstances;

import cz.nn.nnmapper.DSConf;
import cz.nn.nnmapper.Relation;

import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Component;

@Component
public class DbItfInstancesDaoImpl implements DbItfInstancesDao {

    private final DSConf dsConf;

    private final Relation<DbItfInstances> relation = new Relation<>(DbItfInstances.class).withAlias("dii");

    public DbItfInstancesDaoImpl(DSConf dsConf) {
        this.dsConf = dsConf;
    }

    @Override
    public List<DbItfInstances> getAll() {
        return relation.selectMany(dsConf, "order by dii.id", Map.of());
    }

    @Override
    public DbItfInstances getById(Integer id) {
        // An absent node is turned into null here, so callers must check for null rather than
        // receiving an Optional.
        return relation.loadOneByIdOpt(dsConf, id).orElse(null);
    }
}
