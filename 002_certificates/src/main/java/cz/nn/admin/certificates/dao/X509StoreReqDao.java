package cz.nn.admin.certificates.dao;

import cz.nn.admin.certificates.model.sub.X509StoreReq;

/**
 * Requests to the certificate store (x509_store_req).
 */
public interface X509StoreReqDao {
    /**
     * Inserts the request and sets its generated id.
     */
    void insert(X509StoreReq x509StoreReq);
}
