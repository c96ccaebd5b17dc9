/*
 * Reads and saves libraries through one shared relation aliased al. The lookups differ in how
 * absence shows: an empty list, an empty Optional, or the exception from selectOne.
 */
package com.dortedex.aam.admin.orm.dao;

import com.dortedex.aam.admin.db.model.sub.AamLibrary;

import cz.nn.netspeaker.common.gen.enums.NetspkEAamSourceCategory;
import cz.nn.nnmapper.DSConf;
import cz.nn.nnmapper.Relation;

import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.springframework.stereotype.Component;

@Component
public class AamLibraryDaoImpl implements AamLibraryDao {

    /**
     * The alias "al" is used by the SQL below.
     */
    private static final Relation<AamLibrary> RELATION = new Relation<>(AamLibrary.class).withAlias("al");

    private final DSConf dsConf;

    public AamLibraryDaoImpl(DSConf dsConf) {
        this.dsConf = dsConf;
    }

    @Override
    public List<AamLibrary> findAll() {
        // Ordered by id, so callers get a stable order.
        return RELATION.selectMany(dsConf, "order by al.id");
    }

    @Override
    public Optional<AamLibrary> findById(Integer id) {
        return RELATION.loadOneByIdOpt(dsConf, id);
    }

    @Override
    public AamLibrary findByCategory(NetspkEAamSourceCategory category) {
        // The enum is bound as its code, since the column holds codes, not enum names.
        return RELATION.selectOne(dsConf, "where al.category = :category", Map.of("category", category.getCode()));
    }

    @Override
    public void save(AamLibrary aamLibrary) {
        RELATION.save(dsConf, aamLibrary);
    }
}
