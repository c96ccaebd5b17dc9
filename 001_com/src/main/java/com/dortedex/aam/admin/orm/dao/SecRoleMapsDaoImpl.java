package com.dortedex.aam.admin.orm.dao;

import com.dortedex.aam.admin.db.model.sub.SecRoleMaps;

import cz.nn.nnmapper.DSConf;
import cz.nn.nnmapper.Relation;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class SecRoleMapsDaoImpl implements SecRoleMapsDao {

    @Autowired
    private DSConf dsConf;

    private final Relation<SecRoleMaps> relation = new Relation<>(SecRoleMaps.class).withAlias("srm");

    @Override
    public List<SecRoleMaps> findByUserId(Integer userId) {
        return relation.selectMany(dsConf, "where srm.userid = :userId order by srm.id", Map.of("userId", userId));
    }

    @Override
    public List<SecRoleMaps> findBySids(Collection<String> sids) {
        if (sids.isEmpty()) {
            return List.of();
        }
        return relation.selectMany(dsConf, "where srm.sid in (:sids) order by srm.id", Map.of("sids", sids));
    }
}
