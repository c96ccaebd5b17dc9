/*
 * Checks that an Integer field names an existing sink record by fetching it through AamDevSinkDao,
 * and null passes only when the annotation is not required.
 */
package com.dortedex.aam.admin.validation.validator;

import com.dortedex.aam.admin.orm.dao.AamDevSinkDao;
import com.dortedex.aam.admin.validation.annotation.SinkExists;

import cz.nn.nnmapper.exception.NoRecordException;

import javax.annotation.Nullable;
import javax.validation.ConstraintValidator;
import javax.validation.ConstraintValidatorContext;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * Validator for sink existence in the database
 */
public class SinkExistsValidator implements ConstraintValidator<SinkExists, Integer> {

    private SinkExists constraintAnnotation;

    /**
     * This field is injected, so it is set only when Spring's constraint validator factory builds
     * the validator.
     */
    @Autowired
    private AamDevSinkDao aamDevSinkDao;

    @Override
    public void initialize(SinkExists constraintAnnotation) {
        this.constraintAnnotation = constraintAnnotation;
        ConstraintValidator.super.initialize(constraintAnnotation);
    }

    @Override
    public boolean isValid(@Nullable Integer value, ConstraintValidatorContext context) {
        boolean valid = !constraintAnnotation.required();

        if (value != null) {

            try {
                // Only a NoRecordException marks the sink as missing, and the fetched object is
                // thrown away.
                aamDevSinkDao.getAamDevSink(value);
                valid = true;
            } catch (NoRecordException ex) {
                valid = false;
            }
        }
        return valid;
    }
}
