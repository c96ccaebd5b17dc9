/*
 * Reads port state rows only by virtual address, which serves as the id of the row.
 */
package com.dortedex.aam.admin.orm.dao.telephony;

import com.dortedex.aam.admin.db.model.sub.PsPortInfo;

import cz.nn.nnmapper.DSConf;
import cz.nn.nnmapper.Relation;

import java.util.Optional;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class PsPortInfoDaoImpl implements PsPortInfoDao {

    @Autowired
    private DSConf dsConf;

    private final Relation<PsPortInfo> relation = new Relation<>(PsPortInfo.class);

    @Override
    public Optional<PsPortInfo> loadByVirtaddr(int virtaddr) {
        // Uses the Optional variant, so callers handle a port with no state row instead of
        // catching an exception.
        return relation.loadOneByIdOpt(dsConf, virtaddr);
    }
}
