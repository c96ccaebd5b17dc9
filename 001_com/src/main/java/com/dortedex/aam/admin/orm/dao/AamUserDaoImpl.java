/*
 * Implements AamUserDao with one relation aliased au. Spring injects dsConf into the field after
 * construction, so the methods work only on the managed bean.
 */
package com.dortedex.aam.admin.orm.dao;

import com.dortedex.aam.admin.db.model.sub.AamUser;

import cz.nn.nnmapper.DSConf;
import cz.nn.nnmapper.Relation;

import java.util.Map;
import java.util.Optional;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class AamUserDaoImpl implements AamUserDao {

    @Autowired
    private DSConf dsConf;

    private final Relation<AamUser> relation = new Relation<>(AamUser.class).withAlias("au");

    @Override
    public Optional<AamUser> findByName(String name) {
        // Several users with the same name resolve to the one with the lowest id. A null name
        // throws NullPointerException in Map.of.
        return relation.selectMany(dsConf, "where au.name = :name order by au.id", Map.of("name", name))
                .stream().findFirst();
    }

    @Override
    public void save(AamUser aamUser) {
        relation.save(dsConf, aamUser);
    }
}
