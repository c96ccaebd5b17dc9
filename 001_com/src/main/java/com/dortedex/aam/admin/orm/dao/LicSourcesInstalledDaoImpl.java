/*
 * Stores and reads licence uploads through one shared relation. It has no alias, so its where
 * clauses name columns bare.
 */
package com.dortedex.aam.admin.orm.dao;

import com.dortedex.aam.admin.db.model.sub.LicSourcesInstalled;

import cz.nn.nnmapper.DSConf;
import cz.nn.nnmapper.Relation;

import java.util.Map;
import java.util.Optional;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class LicSourcesInstalledDaoImpl implements LicSourcesInstalledDao {

    @Autowired
    private DSConf dsConf;

    /**
     * A null state is left out of an insert, so a new upload takes the database default.
     */
    private final Relation<LicSourcesInstalled> relation = new Relation<>(LicSourcesInstalled.class)
            .withNonInsertableNulls();

    @Override
    public void save(LicSourcesInstalled licSourcesInstalled) {
        // Uses the same relation as the lookups, so the insert rule on null fields applies here.
        relation.save(dsConf, licSourcesInstalled);
    }

    @Override
    public Optional<LicSourcesInstalled> findById(Integer id) {
        // An unknown id gives an empty Optional rather than an exception.
        return relation.loadOneByIdOpt(dsConf, id);
    }

    @Override
    public Optional<LicSourcesInstalled> findLatestByState(int state) {
        // Newest means the highest id. The descending order with limit 1 returns at most one row.
        // Example: rows 3 and 8 in the state give row 8.
        return relation.selectMany(dsConf, "where state = :state order by id desc limit 1", Map.of("state", state))
                .stream().findFirst();
    }
}
