// Stand-in for the maker's absent common library, written from its callers in this project.
package cz.nn.common.enums;

import cz.nn.common.persistence.enums.HasCode;

import lombok.Getter;

/**
 * Format of the uploaded data of an x509_store_req row.
 */
@Getter
public enum X509EStoreReqFormat implements HasCode {
    PEM(1, "PEM"),
    PKCS12(2, "PKCS12");

    private final int code;
    private final String mn;

    X509EStoreReqFormat(int code, String mn) {
        this.code = code;
        this.mn = mn;
    }
}
