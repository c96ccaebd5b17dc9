/*
 * Finds the running node with the lowest id. It loads every row through the Relation aliased dai,
 * ordered by id, and keeps the first.
 */
package com.dortedex.aam.admin.orm.dao;

import com.dortedex.aam.admin.db.model.sub.DbItfActiveInstances;

import cz.nn.nnmapper.DSConf;
import cz.nn.nnmapper.Relation;

import java.util.Map;
import java.util.Optional;

import org.springframework.stereotype.Component;

@Component
public class DbItfActiveInstancesDaoImpl implements DbItfActiveInstancesDao {

    private final DSConf dsConf;

    private final Relation<DbItfActiveInstances> relation = new Relation<>(DbItfActiveInstances.class).withAlias("dai");

    public DbItfActiveInstancesDaoImpl(DSConf dsConf) {
        this.dsConf = dsConf;
    }

    @Override
    public Optional<DbItfActiveInstances> getActiveInstance() {
        // The order fragment refers to the alias dai, so the two must change together; no
        // parameters are bound.
        return relation.selectMany(dsConf, "order by dai.id", Map.of()).stream().findFirst();
    }
}
