/*
 * Passes each port operation straight to a mapper relation over CctPorts, which has no alias
 * because no SQL fragment is written here.
 */
package com.dortedex.aam.admin.orm.dao.telephony;

import com.dortedex.aam.admin.db.model.sub.CctPorts;

import cz.nn.nnmapper.DSConf;
import cz.nn.nnmapper.Relation;

import java.util.Map;
import java.util.Optional;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class CctPortDaoImpl implements CctPortDao {

    @Autowired
    private DSConf dsConf;

    private final Relation<CctPorts> relation = new Relation<>(CctPorts.class);

    @Override
    public Optional<CctPorts> loadById(int id) {
        return relation.loadOneByIdOpt(dsConf, id);
    }

    @Override
    public void save(CctPorts cctPort) {
        relation.save(dsConf, cctPort);
    }

    @Override
    public void delete(int id) {
        // Deletes by field match rather than by deleteOneById, so a missing id removes nothing and
        // raises nothing.
        relation.deleteManyByFields(dsConf, Map.of("id", id));
    }
}
