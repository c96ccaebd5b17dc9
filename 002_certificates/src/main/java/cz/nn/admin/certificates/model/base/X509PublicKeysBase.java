/*
 * Maps x509_public_keys rows to an id and the raw key bytes.
 */
package cz.nn.admin.certificates.model.base;

import cz.nn.nnmapper.Id;
import cz.nn.nnmapper.IdType;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * Columns of x509_public_keys: data is a DER-encoded X.509 SubjectPublicKeyInfo (RSA).
 */
@Getter
@Setter
@ToString
public class X509PublicKeysBase {

    @Id(type = IdType.IDENTITY)
    protected Integer id;
    /**
     * Being DER SubjectPublicKeyInfo, it can be read with X509EncodedKeySpec and an RSA
     * KeyFactory.
     */
    protected byte[] data;
}
