/*
 * Maps the store's answer to one request onto fields that X509StoreReqResult decodes.
 */
package cz.nn.admin.certificates.model.base;

import cz.nn.nnmapper.Id;
import cz.nn.nnmapper.IdType;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * Columns of x509_store_req_result: the store's answer to request id. resultpars is JSON text,
 * e.g. {"certId":5}.
 */
@Getter
@Setter
@ToString
public class X509StoreReqResultBase {

    @Id(type = IdType.PASSED)
    protected Integer id;
    /**
     * Raw code, read as an enum through getResultEnum.
     */
    protected Integer result;
    /**
     * Its JSON shape matches CertStoreResultJson.
     */
    protected String resultpars;
}
