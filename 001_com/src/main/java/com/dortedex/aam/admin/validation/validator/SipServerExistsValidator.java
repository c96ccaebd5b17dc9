/*
 * Checks that an Integer field names an existing SIP server configuration by loading it through
 * SipStackCfgDao. Null passes only when the annotation is not required, and setting
 * customValidation.allowed to "false" accepts every value.
 */
package com.dortedex.aam.admin.validation.validator;

import com.dortedex.aam.admin.orm.dao.telephony.SipStackCfgDao;
import com.dortedex.aam.admin.validation.annotation.SipServerExists;

import cz.nn.nnmapper.exception.NoRecordException;

import javax.annotation.Nullable;
import javax.validation.ConstraintValidator;
import javax.validation.ConstraintValidatorContext;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * Validator for SIP Server existence in the database
 */
public class SipServerExistsValidator implements ConstraintValidator<SipServerExists, Integer> {

    private SipServerExists constraintAnnotation;

    @Autowired
    private SipStackCfgDao sipStackCfgDao;

    @Override
    public void initialize(SipServerExists constraintAnnotation) {
        this.constraintAnnotation = constraintAnnotation;
        ConstraintValidator.super.initialize(constraintAnnotation);
    }

    @Override
    public boolean isValid(@Nullable Integer value, ConstraintValidatorContext context) {
        // The property is read on each call, so changing it at runtime takes effect on the next
        // validation.
        if (System.getProperty("customValidation.allowed") != null) {
            if ("false".equals(System.getProperty("customValidation.allowed"))) {
                return true;
            }
        }

        boolean valid = !constraintAnnotation.required();
        if (value != null) {
            try {
                // The server is loaded only to trigger NoRecordException when it is missing, and
                // the result is unused.
                sipStackCfgDao.load(value);
                valid = true;
            } catch (NoRecordException ex) {
                valid = false;
            }
        }
        return valid;
    }
}
