package cz.nn.admin.certificates.dao;

import cz.nn.admin.certificates.model.sub.X509MasterPublicKey;

/**
 * Pointer to the master public key (x509_master_public_key).
 */
public interface X509MasterPublicKeyDao {
    /**
     * Throws NoRecordException when there is no such row.
     */
    X509MasterPublicKey get(Integer id);
}
