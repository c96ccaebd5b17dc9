/*
 * Loads a colour by primary key through an nnmapper Relation.
 */
package com.dortedex.aam.admin.orm.dao;

import com.dortedex.aam.admin.db.model.sub.AamColour;

import cz.nn.nnmapper.DSConf;
import cz.nn.nnmapper.Relation;

import org.springframework.stereotype.Component;

@Component
public class AamColourDaoImpl implements AamColourDao {

    /**
     * Has no alias, because the only lookup is by id.
     */
    private static final Relation<AamColour> RELATION = new Relation<>(AamColour.class);

    private final DSConf dsConf;

    public AamColourDaoImpl(DSConf dsConf) {
        this.dsConf = dsConf;
    }

    @Override
    public AamColour getColor(Integer id) {
        // Delegates the lookup, and its not-found behaviour, to Relation.loadOneById.
        return RELATION.loadOneById(dsConf, id);
    }
}
