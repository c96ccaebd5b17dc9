// Stand-in for the maker's absent common library, written from its callers in this project.
package cz.nn.common.enums;

import cz.nn.common.persistence.enums.HasCode;

import lombok.Getter;

/**
 * What an x509_store_req row asks the certificate store to store.
 */
@Getter
public enum X509EStoreReqType implements HasCode {
    CERT(1, "CERT");

    private final int code;
    private final String mn;

    X509EStoreReqType(int code, String mn) {
        this.code = code;
        this.mn = mn;
    }
}
