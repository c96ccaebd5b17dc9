/*
 * Adds, reads and removes maintenance commands through one relation shared by all three methods,
 * so its rule for null columns applies to every create.
 */
package com.dortedex.aam.admin.orm.dao;

import com.dortedex.aam.admin.db.model.sub.AamMaintenance;

import cz.nn.nnmapper.DSConf;
import cz.nn.nnmapper.Relation;

import org.springframework.stereotype.Component;

@Component
public class AamMaintenanceDaoImpl implements AamMaintenanceDao {

    private final DSConf dsConf;

    /**
     * Unset columns (result type and id among them) take database defaults.
     */
    private final Relation<AamMaintenance> relation = new Relation<>(AamMaintenance.class).withNonInsertableNulls();

    public AamMaintenanceDaoImpl(DSConf dsConf) {
        this.dsConf = dsConf;
    }

    @Override
    public void create(AamMaintenance aamMaintenance) {
        relation.save(dsConf, aamMaintenance);
    }

    @Override
    public AamMaintenance getById(Integer id) {
        // An absent id comes back as null instead of an empty Optional.
        return relation.loadOneByIdOpt(dsConf, id).orElse(null);
    }

    @Override
    public void delete(Integer id) {
        relation.deleteOneById(dsConf, id);
    }
}
