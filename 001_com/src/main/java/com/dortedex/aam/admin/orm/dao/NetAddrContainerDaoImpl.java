/*
 * Reads an owner's address container together with its ranges through a joined mapper, and saves
 * containers through a plain mapper. Both mappers use the injected DSConf. The joined mapper's
 * aliases nac and nar must match the aliases written in the query text.
 */
package com.dortedex.aam.admin.orm.dao;

import com.dortedex.aam.admin.db.model.sub.NetAddrContainer;
import com.dortedex.aam.admin.db.model.sub.NetAddrRange;

import cz.nn.nnmapper.DSConf;
import cz.nn.nnmapper.Relation;
import cz.nn.nnmapper.ToMany;

import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class NetAddrContainerDaoImpl implements NetAddrContainerDao {

    @Autowired
    private DSConf dsConf;

    private final Relation<NetAddrContainer> relation = new Relation<>(NetAddrContainer.class);

    private final Relation<NetAddrContainer> relationRanges = new Relation<>(NetAddrContainer.class)
            .withAlias("nac")
            .withJoins(new ToMany<>(NetAddrRange.class).withAlias("nar"));

    @Override
    public NetAddrContainer getNetAddrContainer(int ownerType, Integer ownerId) {
        // The left join keeps a container that has no ranges. Ordering by nar.id fixes the order
        // of its ranges.
        return relationRanges.selectOne(dsConf,
                "left join net_addr_range nar on nar.containerid = nac.id "
                        + "where nac.ownertype = :ownerType and nac.ownerid = :ownerId order by nar.id",
                Map.of("ownerType", ownerType, "ownerId", ownerId));
    }

    @Override
    public void save(NetAddrContainer netAddrContainer) {
        relation.save(dsConf, netAddrContainer);
    }
}
