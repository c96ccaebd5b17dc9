// Stand-in for the maker's absent common library, written from its callers in this project.
package cz.nn.common.enums;

import cz.nn.common.persistence.enums.HasCode;

import lombok.Getter;

/**
 * Result of a certificate store request (x509_store_req_result.result); any code but OK is a refusal.
 */
@Getter
public enum X509EStoreResult implements HasCode {
    OK(0, "OK"),
    ERROR(1, "ERROR");

    private final int code;
    private final String mn;

    X509EStoreResult(int code, String mn) {
        this.code = code;
        this.mn = mn;
    }
}
