/*
 * Maps x509_master_public_key, whose keyid links to one row of x509_public_keys.
 */
package cz.nn.admin.certificates.model.base;

import cz.nn.nnmapper.Id;
import cz.nn.nnmapper.IdType;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * Columns of x509_master_public_key: row 1 points (keyid) at the x509_public_keys row that
 * encrypts uploads.
 */
@Getter
@Setter
@ToString
public class X509MasterPublicKeyBase {

    @Id(type = IdType.PASSED)
    protected Integer id;
    /**
     * Pass this to X509PublicKeysDao.get to load the key itself.
     */
    protected Integer keyid;
}
