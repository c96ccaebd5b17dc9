/*
 * Reads every net_ip_port_stat row through a Relation aliased nips. Sorting by port, then
 * protocol, then id keeps the entries for one port together and the order stable.
 */
package com.dortedex.aam.admin.orm.dao;

import com.dortedex.aam.admin.db.model.sub.NetIpPortStat;

import cz.nn.nnmapper.DSConf;
import cz.nn.nnmapper.Relation;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class NetIpPortStatDaoImpl implements NetIpPortStatDao {

    @Autowired
    private DSConf dsConf;

    private final Relation<NetIpPortStat> relation = new Relation<>(NetIpPortStat.class).withAlias("nips");

    @Override
    public List<NetIpPortStat> getIpPortStats() {
        return relation.selectMany(dsConf, "order by nips.port, nips.protocol, nips.id");
    }
}
