/*
 * Keeps opening hours per prop through Relation calls with the injected DSConf. Lookup and delete
 * use the static RELATION aliased doh, shared by all instances. save builds its own Relation
 * without an alias on each call.
 */
package com.dortedex.aam.admin.orm.dao;

import com.dortedex.aam.admin.db.model.sub.DbItfOpeningHours;

import cz.nn.nnmapper.DSConf;
import cz.nn.nnmapper.Relation;

import java.util.Map;
import java.util.Optional;

import org.springframework.stereotype.Component;

@Component
public class DbItfOpeningHoursDaoImpl implements DbItfOpeningHoursDao {

    /**
     * The alias "doh" is used by the SQL in getForProp.
     */
    private static final Relation<DbItfOpeningHours> RELATION = new Relation<>(DbItfOpeningHours.class).withAlias("doh");

    private final DSConf dsConf;

    public DbItfOpeningHoursDaoImpl(DSConf dsConf) {
        this.dsConf = dsConf;
    }

    @Override
    public Optional<DbItfOpeningHours> getForProp(Integer propId) {
        // One set of opening hours per prop is expected; the lowest id wins if there are more.
        return RELATION.selectMany(dsConf, "where doh.propid = :propId order by doh.id", Map.of("propId", propId))
                .stream().findFirst();
    }

    /**
     * Inserts a new row or writes every column of an existing one, nulls included.
     */
    @Override
    public void save(DbItfOpeningHours dbItfOpeningHours) {
        new Relation<>(DbItfOpeningHours.class).save(dsConf, dbItfOpeningHours);
    }

    @Override
    public void delete(int id) {
        // The id is a primitive int, so a caller holding a null Integer gets a
        // NullPointerException when unboxing, before this method runs.
        RELATION.deleteOneById(dsConf, id);
    }
}
