/*
 * Each call builds a fresh Relation; the two write methods differ only in how null fields are
 * treated.
 */
package com.dortedex.aam.admin.orm.dao;

import com.dortedex.aam.admin.db.model.sub.AamDevSourceInput;

import cz.nn.nnmapper.DSConf;
import cz.nn.nnmapper.Relation;

import org.springframework.stereotype.Component;

@Component
public class AamDevSourceInputDaoImpl implements AamDevSourceInputDao {

    private final DSConf dsConf;

    public AamDevSourceInputDaoImpl(DSConf dsConf) {
        this.dsConf = dsConf;
    }

    @Override
    public AamDevSourceInput getAamDevSourceInput(Integer id) {
        return new Relation<>(AamDevSourceInput.class).loadOneById(dsConf, id);
    }

    @Override
    public void save(AamDevSourceInput aamDevSourceInput) {
        // Null fields are left out of an insert, so those columns take database defaults.
        new Relation<>(AamDevSourceInput.class).withNonInsertableNulls().save(dsConf, aamDevSourceInput);
    }

    @Override
    public void update(AamDevSourceInput aamDevSourceInput) {
        // Null fields are left out of the update, which is what keeps their stored values.
        new Relation<>(AamDevSourceInput.class).withNonUpdatableNulls().save(dsConf, aamDevSourceInput);
    }
}
