/*
 * Rejects a SIP server JSON whose TLS and TCP ports are both set to the same number, and the
 * object passes if either port is null.
 */
package com.dortedex.aam.admin.validation.validator;

import com.dortedex.aam.admin.apiweb.v1.controller.sipserver.SipServerJson;
import com.dortedex.aam.admin.validation.annotation.SipTls;

import javax.validation.ConstraintValidator;
import javax.validation.ConstraintValidatorContext;

/**
 * Validator for tls and tcp ports duplicity.
 */
public class SipTlsValidator implements ConstraintValidator<SipTls, SipServerJson> {

    @Override
    public void initialize(SipTls constraintAnnotation) {
        ConstraintValidator.super.initialize(constraintAnnotation);
    }

    @Override
    public boolean isValid(SipServerJson sipServerJson, ConstraintValidatorContext context) {
        boolean valid;
        if (sipServerJson.getTlsPort() != null && sipServerJson.getTcpPort() != null) {
            // Compares int values rather than boxed objects, so 5060 held in two separate Integer
            // instances counts as equal.
            valid = sipServerJson.getTlsPort().intValue() != sipServerJson.getTcpPort().intValue();
        } else {
            valid = true;
        }
        return valid;
    }
}
