/*
 * Queries source categories through an nnmapper Relation aliased "ac". Lookup by type returns a
 * single row, and the full list is ordered by type.
 */
package com.dortedex.aam.admin.orm.dao;

import com.dortedex.aam.admin.db.model.sub.AamCategory;

import cz.nn.nnmapper.DSConf;
import cz.nn.nnmapper.Relation;

import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Component;

@Component
public class AamCategoryDaoImpl implements AamCategoryDao {

    private final DSConf dsConf;

    /**
     * An instance field, unlike the static relation of the other DAOs; both queries rely on its
     * alias "ac".
     */
    private final Relation<AamCategory> relation = new Relation<>(AamCategory.class).withAlias("ac");

    public AamCategoryDaoImpl(DSConf dsConf) {
        this.dsConf = dsConf;
    }

    @Override
    public AamCategory getByType(int type) {
        // Binds the int type code as the named parameter type.
        return relation.selectOne(dsConf, "where ac.type = :type", Map.of("type", type));
    }

    @Override
    public List<AamCategory> getAll() {
        // Passes an empty parameter map because the clause has no placeholders.
        return relation.selectMany(dsConf, "order by ac.type", Map.of());
    }
}
