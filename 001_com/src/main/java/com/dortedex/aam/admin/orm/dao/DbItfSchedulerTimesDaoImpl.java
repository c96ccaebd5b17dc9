/*
 * Implements the scheduler times contract. A shared relation aliased dist serves the ordered
 * lookup and the bulk delete. save builds its own relation, which leaves null fields out of
 * inserts.
 */
package com.dortedex.aam.admin.orm.dao;

import com.dortedex.aam.admin.db.model.sub.DbItfSchedulerTimes;

import cz.nn.nnmapper.DSConf;
import cz.nn.nnmapper.Relation;

import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Component;

@Component
public class DbItfSchedulerTimesDaoImpl implements DbItfSchedulerTimesDao {

    /**
     * The alias "dist" is used by the SQL in loadBySchedId.
     */
    private static final Relation<DbItfSchedulerTimes> RELATION = new Relation<>(DbItfSchedulerTimes.class).withAlias("dist");

    private final DSConf dsConf;

    public DbItfSchedulerTimesDaoImpl(DSConf dsConf) {
        this.dsConf = dsConf;
    }

    @Override
    public List<DbItfSchedulerTimes> loadBySchedId(Integer schedulerId) {
        // Rows come back in id order.
        return RELATION.selectMany(dsConf, "where dist.schedulerid = :schedulerId order by dist.id", Map.of("schedulerId", schedulerId));
    }

    @Override
    public void save(DbItfSchedulerTimes dbItfSchedulerTimes) {
        // Null fields are left out of an insert, so those columns take their database defaults.
        new Relation<>(DbItfSchedulerTimes.class).withNonInsertableNulls().save(dsConf, dbItfSchedulerTimes);
    }

    @Override
    public void deleteBySchedulerId(Integer schedulerId) {
        // Removes every time row of the scheduler in one call. The key is the bare column name,
        // not an aliased one.
        RELATION.deleteManyByFields(dsConf, Map.of("schedulerid", schedulerId));
    }
}
