/*
 * Reads and writes MsgbtLlTcpsrv rows by handing them to one shared Relation mapper together with
 * the injected DSConf. getById loads a single record by its key, and save passes the entity
 * straight to the mapper.
 */
package com.dortedex.aam.admin.orm.dao;

import com.dortedex.aam.admin.db.model.sub.MsgbtLlTcpsrv;

import cz.nn.nnmapper.DSConf;
import cz.nn.nnmapper.Relation;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class MsgbtLlTcpsrvDaoImpl implements MsgbtLlTcpsrvDao {

    @Autowired
    private DSConf dsConf;

    private final Relation<MsgbtLlTcpsrv> relation = new Relation<>(MsgbtLlTcpsrv.class);

    @Override
    public MsgbtLlTcpsrv getById(Integer id) {
        return relation.loadOneById(dsConf, id);
    }

    @Override
    public void save(MsgbtLlTcpsrv msgbtLlTcpsrv) {
        relation.save(dsConf, msgbtLlTcpsrv);
    }
}
