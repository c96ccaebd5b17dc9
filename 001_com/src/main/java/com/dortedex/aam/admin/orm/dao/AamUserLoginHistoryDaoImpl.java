/*
 * Implements AamUserLoginHistoryDao by saving each record through one relation with
 * withNonInsertableNulls. Spring injects dsConf into the field, so the class works only as a
 * managed bean.
 */
package com.dortedex.aam.admin.orm.dao;

import com.dortedex.aam.admin.db.model.sub.AamUserLoginHistory;

import cz.nn.nnmapper.DSConf;
import cz.nn.nnmapper.Relation;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class AamUserLoginHistoryDaoImpl implements AamUserLoginHistoryDao {

    @Autowired
    private DSConf dsConf;

    private final Relation<AamUserLoginHistory> relation = new Relation<>(AamUserLoginHistory.class)
            .withNonInsertableNulls();

    @Override
    public void save(AamUserLoginHistory aamUserLoginHistory) {
        relation.save(dsConf, aamUserLoginHistory);
    }
}
