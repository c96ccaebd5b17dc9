/*
 * Reads the store's answer to a request: the answer row shares its id with the request, so it is
 * loaded by that id.
 */
package cz.nn.admin.certificates.dao;

import cz.nn.admin.certificates.model.sub.X509StoreReqResult;
import cz.nn.nnmapper.DSConf;
import cz.nn.nnmapper.Relation;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class X509StoreReqResultDaoImpl implements X509StoreReqResultDao {

    @Autowired
    private DSConf dsConf;

    private final Relation<X509StoreReqResult> relation = new Relation<>(X509StoreReqResult.class);

    @Override
    public X509StoreReqResult get(Integer requestId) {
        // E.g. a request saved with id 42 is answered by the x509_store_req_result row with id 42.
        return relation.loadOneById(dsConf, requestId);
    }
}
