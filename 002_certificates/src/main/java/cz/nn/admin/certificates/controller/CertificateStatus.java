/*
 * Gives the two values CertificateJson.status can take for a stored certificate.
 */
package cz.nn.admin.certificates.controller;

/**
 * Validity of a stored certificate.
 */
public enum CertificateStatus {
    ACTIVE,
    EXPIRED
}
