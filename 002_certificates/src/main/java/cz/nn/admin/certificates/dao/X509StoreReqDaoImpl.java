/*
 * Stores certificate store requests by passing each to Relation.save with the injected DSConf.
 */
package cz.nn.admin.certificates.dao;

import cz.nn.admin.certificates.model.sub.X509StoreReq;
import cz.nn.nnmapper.DSConf;
import cz.nn.nnmapper.Relation;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class X509StoreReqDaoImpl implements X509StoreReqDao {

    @Autowired
    private DSConf dsConf;

    private final Relation<X509StoreReq> relation = new Relation<>(X509StoreReq.class);

    @Override
    public void insert(X509StoreReq x509StoreReq) {
        // After this returns, the object's id is the key under which X509StoreReqResultDao.get
        // finds the answer.
        relation.save(dsConf, x509StoreReq);
    }
}
