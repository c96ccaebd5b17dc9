/*
 * Implements AamSchedEventDao with one shared relation for both reading and writing; the row id is
 * the scheduler id that the caller sets.
 */
package com.dortedex.aam.admin.orm.dao;

import com.dortedex.aam.admin.db.model.sub.AamSchedEvent;

import cz.nn.nnmapper.DSConf;
import cz.nn.nnmapper.Relation;

import org.springframework.stereotype.Component;

@Component
public class AamSchedEventDaoImpl implements AamSchedEventDao {

    /**
     * Saved without withNonUpdatableNulls, so a null queueid clears the stored queue.
     */
    private static final Relation<AamSchedEvent> RELATION = new Relation<>(AamSchedEvent.class);

    private final DSConf dsConf;

    public AamSchedEventDaoImpl(DSConf dsConf) {
        this.dsConf = dsConf;
    }

    @Override
    public AamSchedEvent get(Integer id) {
        // The Optional from loadOneByIdOpt is turned into null, so callers detect a missing row
        // with a null check, as the interface states.
        return RELATION.loadOneByIdOpt(dsConf, id).orElse(null);
    }

    @Override
    public void save(AamSchedEvent aamSchedEvent) {
        RELATION.save(dsConf, aamSchedEvent);
    }
}
