/*
 * Checks that an Integer field names an existing X.509 certificate record through X509CertsDao,
 * unless the customValidation.allowed system property switches checks off. Null input passes
 * exactly when the annotation is not required.
 */
package com.dortedex.aam.admin.validation.validator;

import com.dortedex.aam.admin.validation.annotation.CertExists;

import cz.nn.admin.certificates.dao.X509CertsDao;
import cz.nn.nnmapper.exception.NoRecordException;

import javax.annotation.Nullable;
import javax.validation.ConstraintValidator;
import javax.validation.ConstraintValidatorContext;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * Validator for certificate existence in the database
 */
public class CertExistsValidator implements ConstraintValidator<CertExists, Integer> {

    private CertExists constraintAnnotation;

    @Autowired
    private X509CertsDao x509CertsDao;

    @Override
    public void initialize(CertExists constraintAnnotation) {
        this.constraintAnnotation = constraintAnnotation;
        ConstraintValidator.super.initialize(constraintAnnotation);
    }

    @Override
    public boolean isValid(@Nullable Integer value, ConstraintValidatorContext context) {

        // Setting the property to the exact string "false" skips every check and accepts any
        // value, even null on a required field. Any other value, or no property at all, runs the
        // check.
        if (System.getProperty("customValidation.allowed") != null) {
            if ("false".equals(System.getProperty("customValidation.allowed"))) {
                return true;
            }
        }

        boolean valid = !constraintAnnotation.required();

        if (value != null) {

            try {
                // Existence is proven by the call not throwing NoRecordException, and the loaded
                // certificate is not used.
                x509CertsDao.get(value);
                valid = true;
            } catch (NoRecordException ex) {
                valid = false;
            }
        }
        return valid;
    }
}
