/*
 * Saves and deletes telephony stations through one mapper relation over CctStations.
 */
package com.dortedex.aam.admin.orm.dao.telephony;

import com.dortedex.aam.admin.db.model.sub.CctStations;

import cz.nn.nnmapper.DSConf;
import cz.nn.nnmapper.Relation;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class CctStationDaoImpl implements CctStationDao {

    @Autowired
    private DSConf dsConf;

    /**
     * Null fields of a new station are not sent on insert, so the database defaults of those
     * columns apply.
     */
    private final Relation<CctStations> relation = new Relation<>(CctStations.class).withNonInsertableNulls();

    @Override
    public void saveCctStation(CctStations cctStation) {
        relation.save(dsConf, cctStation);
    }

    @Override
    public void delete(Integer id) {
        // Deletes a single row by id and throws NoRecordException when no row matches.
        relation.deleteOneById(dsConf, id);
    }
}
