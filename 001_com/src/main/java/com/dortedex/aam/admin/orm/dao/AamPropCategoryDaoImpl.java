package com.dortedex.aam.admin.orm.dao;

import com.dortedex.aam.admin.db.model.sub.AamPropCategory;

import cz.nn.nnmapper.DSConf;
import cz.nn.nnmapper.Relation;

import org.springframework.stereotype.Component;

@Component
public class AamPropCategoryDaoImpl implements AamPropCategoryDao {

    private final DSConf dsConf;

    /**
     * Null columns of a new row (the uuid among them) take database defaults.
     */
    private final Relation<AamPropCategory> relation = new Relation<>(AamPropCategory.class).withNonInsertableNulls();

    public AamPropCategoryDaoImpl(DSConf dsConf) {
        this.dsConf = dsConf;
    }

    @Override
    public void save(AamPropCategory aamPropCategory) {
        relation.save(dsConf, aamPropCategory);
    }

    @Override
    public void delete(AamPropCategory aamPropCategory) {
        relation.deleteOneById(dsConf, aamPropCategory.getId());
    }
}
