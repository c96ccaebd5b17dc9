/*
 * Saves and finds rows of net_interface_bind through one Relation and the injected DSConf.
 */
package com.dortedex.aam.admin.orm.dao;

import com.dortedex.aam.admin.db.model.sub.NetInterfaceBind;

import cz.nn.nnmapper.DSConf;
import cz.nn.nnmapper.Relation;

import java.util.Map;
import java.util.Optional;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class NetIfaceBindDaoImpl implements NetIfaceBindDao {

    @Autowired
    private DSConf dsConf;

    private final Relation<NetInterfaceBind> relation = new Relation<>(NetInterfaceBind.class);

    @Override
    public void saveNetInterfaceBind(NetInterfaceBind netInterfaceBind) {
        relation.save(dsConf, netInterfaceBind);
    }

    @Override
    public Optional<NetInterfaceBind> findByObject(int objectType, int objectId) {
        // Loads every row matching both objecttype and objectid and keeps the first one the mapper
        // returns, with no explicit order. An empty result gives an empty Optional.
        return relation.loadManyByFields(dsConf, Map.of("objecttype", objectType, "objectid", objectId))
                .stream().findFirst();
    }
}
