/*
 * Maps one x509_store_req row: the request's kind and format, the encrypted upload and its wrapped
 * key.
 */
package cz.nn.admin.certificates.model.base;

import cz.nn.nnmapper.Id;
import cz.nn.nnmapper.IdType;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * Columns of x509_store_req: a request to the certificate store. data is the AES-encrypted upload
 * {X509EStoreReqFormat}; key is the key block encrypted with the master public key.
 */
@Getter
@Setter
@ToString
public class X509StoreReqBase {

    /**
     * Generated on insert; it is also the id of the matching x509_store_req_result row.
     */
    @Id(type = IdType.IDENTITY)
    protected Integer id;
    /**
     * type and format are raw int codes with no decoding getter here.
     */
    protected Integer type;
    protected Integer format;
    protected byte[] data;
    protected byte[] key;
}
