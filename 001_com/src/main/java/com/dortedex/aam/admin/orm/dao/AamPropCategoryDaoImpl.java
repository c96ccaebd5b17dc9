/*
 * Saves and deletes prop categories through one relation that leaves null columns out of inserts.
 * Before saving, a category with an id but no uuid takes the uuid of its stored row, while a new
 * row without an id gets the database default.
 */
package com.dortedex.aam.admin.orm.dao;

import com.dortedex.aam.admin.db.model.sub.AamPropCategory;

import cz.nn.nnmapper.DSConf;
import cz.nn.nnmapper.Relation;

import java.util.Map;
import java.util.UUID;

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

    /**
     * A category rebuilt for a stored row (id set, no uuid) keeps the row's uuid.
     */
    @Override
    public void save(AamPropCategory aamPropCategory) {
        // Example: a category with id 12 and a null uuid takes the uuid stored for row 12. If row
        // 12 is gone, the lookup finds nothing and the uuid stays null.
        if (aamPropCategory.getId() != null && aamPropCategory.getUuid() == null) {
            dsConf.getJdbc().queryForList("select uuid from aam_prop_category where id = :id",
                    Map.of("id", aamPropCategory.getId()), UUID.class).stream().findFirst()
                    .ifPresent(aamPropCategory::setUuid);
        }
        relation.save(dsConf, aamPropCategory);
    }

    @Override
    public void delete(AamPropCategory aamPropCategory) {
        // Only the entity's id is read.
        relation.deleteOneById(dsConf, aamPropCategory.getId());
    }
}
