/*
 * Loading and saving use different relations. The load declares a to-many join so the entries come
 * with the source; the save declares none.
 */
package com.dortedex.aam.admin.orm.dao;

import com.dortedex.aam.admin.db.model.sub.MediaNetSource;
import com.dortedex.aam.admin.db.model.sub.MediaNetSourceEntry;

import cz.nn.nnmapper.DSConf;
import cz.nn.nnmapper.Relation;
import cz.nn.nnmapper.ToMany;

import org.springframework.stereotype.Component;

@Component
public class MediaNetSourceDaoImpl implements MediaNetSourceDao {

    private final DSConf dsConf;

    public MediaNetSourceDaoImpl(DSConf dsConf) {
        this.dsConf = dsConf;
    }

    @Override
    public MediaNetSource getNetSource(Integer id) {
        // The relation is built on each call, so this join declaration is never shared with save.
        return new Relation<>(MediaNetSource.class)
                .withJoins(new ToMany<>(MediaNetSourceEntry.class))
                .loadOneById(dsConf, id);
    }

    @Override
    public void save(MediaNetSource mediaNetSource) {
        // No join is declared, so the entries are never written from here.
        new Relation<>(MediaNetSource.class).withNonInsertableNulls().save(dsConf, mediaNetSource);
    }
}
