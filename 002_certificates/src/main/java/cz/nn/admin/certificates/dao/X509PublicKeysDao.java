package cz.nn.admin.certificates.dao;

import cz.nn.admin.certificates.model.sub.X509PublicKeys;

/**
 * Public keys (x509_public_keys).
 */
public interface X509PublicKeysDao {
    /**
     * Throws NoRecordException when there is no such key.
     */
    X509PublicKeys get(Integer id);
}
