/*
 * Lists, loads and deletes stored certificates of x509_certs.
 */
package cz.nn.admin.certificates.dao;

import cz.nn.admin.certificates.model.sub.X509Certs;

import java.util.List;

/**
 * Stored certificates (x509_certs).
 */
public interface X509CertsDao {
    /**
     * Throws NoRecordException when there is no such certificate.
     */
    X509Certs get(Integer id);
    void delete(Integer id);
    /**
     * Certificates issued by the certificate issuerId (a self-signed one included).
     */
    List<X509Certs> findByIssuerId(Integer issuerId);
    /**
     * All rows; the implementation orders them by ascending id.
     */
    List<X509Certs> getAll();
}
