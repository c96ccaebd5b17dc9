/*
 * Response body describing one stored certificate for the web API, with a Swagger example for each
 * field.
 */
package cz.nn.admin.certificates.json;

import cz.nn.admin.certificates.controller.CertificateStatus;

import io.swagger.v3.oas.annotations.media.Schema;

import java.time.LocalDate;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * Stored certificate: id, name, expiry date and whether it is still valid.
 */
@Getter
@Setter
@NoArgsConstructor
public class CertificateJson {

    /**
     * Text, although x509_certs.id is an Integer, so whoever fills it converts the number.
     */
    @Schema(example = "1", description = "ID of certificate")
    private String id;

    @Schema(example = "server.example.com", description = "Name (description) of certificate")
    private String name;

    /**
     * A date only, while x509_certs.validto holds a date and time.
     */
    @Schema(example = "2030-12-31", description = "Last day of validity")
    private LocalDate validTo;

    /**
     * No column of x509_certs holds this; it is set apart from the stored fields.
     */
    @Schema(example = "ACTIVE", description = "ACTIVE or EXPIRED")
    private CertificateStatus status;
}
