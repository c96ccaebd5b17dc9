/*
 * Maps x509_certs columns onto fields that X509Certs inherits unchanged.
 */
package cz.nn.admin.certificates.model.base;

import cz.nn.nnmapper.Id;
import cz.nn.nnmapper.IdType;

import java.time.LocalDateTime;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * Columns of x509_certs: a certificate stored by the certificate store. issuerid is the id of the
 * issuing certificate (its own id when self-signed); haskey tells whether its private key is
 * stored too.
 */
@Getter
@Setter
@ToString
public class X509CertsBase {

    @Id(type = IdType.IDENTITY)
    protected Integer id;
    protected String descr;
    protected LocalDateTime validto;
    /**
     * Equal to id for a self-signed certificate, so findByIssuerId with that id returns the
     * certificate itself too.
     */
    protected Integer issuerid;
    /**
     * A Boolean, so null is possible besides true and false.
     */
    protected Boolean haskey;
}
