// Stand-in for the maker's absent validation library, written from its callers in this project.
package cz.nn.validation.dto;

import cz.nn.validation.annotation.CertExistsAndHasPrivateKey;

import lombok.Getter;
import lombok.Setter;

/**
 * A certificate id to validate.
 */
@Getter
@Setter
public class CertId {

    @CertExistsAndHasPrivateKey
    private Integer certId;
}
