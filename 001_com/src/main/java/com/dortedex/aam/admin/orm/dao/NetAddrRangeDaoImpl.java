/*
 * Queries and writes net_addr_range rows through one Relation aliased nar. The query text in
 * loadByType relies on that alias.
 */
package com.dortedex.aam.admin.orm.dao;

import com.dortedex.aam.admin.db.model.sub.NetAddrRange;

import cz.nn.netspeaker.common.gen.enums.NetEAddrRangeType;
import cz.nn.nnmapper.DSConf;
import cz.nn.nnmapper.Relation;
import cz.nn.nnmapper.exception.NoRecordException;

import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class NetAddrRangeDaoImpl implements NetAddrRangeDao {

    @Autowired
    private DSConf dsConf;

    private final Relation<NetAddrRange> relation = new Relation<>(NetAddrRange.class).withAlias("nar");

    @Override
    public NetAddrRange loadByType(NetEAddrRangeType type) {
        // The type is bound as its code. Ordering by nar.id makes the result the range with the
        // lowest id when several share a type; for example, ids 7 and 3 give 3.
        List<NetAddrRange> ranges = relation.selectMany(dsConf, "where nar.type = :type order by nar.id",
                Map.of("type", type.getCode()));
        // An empty result is turned into NoRecordException here, before get(0) could fail with an
        // index error.
        if (ranges.isEmpty()) {
            throw new NoRecordException("No address range of type " + type);
        }
        return ranges.get(0);
    }

    @Override
    public void save(NetAddrRange netAddrRange) {
        relation.save(dsConf, netAddrRange);
    }

    @Override
    public void deleteByContainerId(Integer containerId) {
        relation.deleteManyByFields(dsConf, Map.of("containerid", containerId));
    }
}
