/*
 * Loads, saves and deletes virtual port addresses by virtaddr through a relation that leaves null
 * fields out of inserts.
 */
package com.dortedex.aam.admin.orm.dao.telephony;

import com.dortedex.aam.admin.db.model.sub.PsVirtAddr;

import cz.nn.nnmapper.DSConf;
import cz.nn.nnmapper.Relation;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class PsVirtAddrDao2Impl implements PsVirtAddrDao2 {

    @Autowired
    private DSConf dsConf;

    private final Relation<PsVirtAddr> relation = new Relation<>(PsVirtAddr.class).withNonInsertableNulls();

    @Override
    public PsVirtAddr loadPsVirt(int virtaddr) {
        // The load is not the Opt variant, so it throws when the address is missing.
        return relation.loadOneById(dsConf, virtaddr);
    }

    @Override
    public void save(PsVirtAddr psVirtAddr) {
        relation.save(dsConf, psVirtAddr);
    }

    @Override
    public void deleteByVirtaddr(int virtaddr) {
        // Deletes a single row by id, so a missing address throws. This method issues only the
        // delete of the address row itself.
        relation.deleteOneById(dsConf, virtaddr);
    }
}
