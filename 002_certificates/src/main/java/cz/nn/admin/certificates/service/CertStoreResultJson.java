/*
 * Holds the parameters parsed from x509_store_req_result.resultpars.
 */
package cz.nn.admin.certificates.service;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * Result parameters of a certificate store request, e.g. {"certId":5}.
 */
@Getter
@Setter
@NoArgsConstructor
public class CertStoreResultJson {

    /**
     * An Integer, so an unset id stays null, not 0.
     */
    private Integer certId;
}
