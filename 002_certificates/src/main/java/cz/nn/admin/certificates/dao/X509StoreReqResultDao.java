package cz.nn.admin.certificates.dao;

import cz.nn.admin.certificates.model.sub.X509StoreReqResult;

/**
 * Answers of the certificate store (x509_store_req_result), keyed by request id.
 */
public interface X509StoreReqResultDao {
    /**
     * Throws NoRecordException while the request has no answer.
     */
    X509StoreReqResult get(Integer requestId);
}
