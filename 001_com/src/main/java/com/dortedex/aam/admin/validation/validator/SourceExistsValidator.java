/*
 * Checks that an Integer is the id of a stored device source by asking
 * AamDevSourceDao.getAamDevSource for it. initialize keeps the annotation, whose required flag
 * isValid reads, so initialize must run first. The DAO is an @Autowired field, set only when a
 * Spring-aware factory creates the validator.
 */
package com.dortedex.aam.admin.validation.validator;

import com.dortedex.aam.admin.orm.dao.AamDevSourceDao;
import com.dortedex.aam.admin.validation.annotation.SourceExists;

import cz.nn.nnmapper.exception.NoRecordException;

import javax.annotation.Nullable;
import javax.validation.ConstraintValidator;
import javax.validation.ConstraintValidatorContext;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * Validator for source existence in the database
 */
public class SourceExistsValidator implements ConstraintValidator<SourceExists, Integer> {

    private SourceExists constraintAnnotation;

    @Autowired
    private AamDevSourceDao aamDevSourceDao;

    @Override
    public void initialize(SourceExists constraintAnnotation) {
        this.constraintAnnotation = constraintAnnotation;
        ConstraintValidator.super.initialize(constraintAnnotation);
    }

    @Override
    public boolean isValid(@Nullable Integer value, ConstraintValidatorContext context) {
        // Null passes unless the annotation marks the value required.
        boolean valid = !constraintAnnotation.required();

        if (value != null) {
            try {
                // getAamDevSource throws NoRecordException for an unknown id.
                aamDevSourceDao.getAamDevSource(value);
                // The fetched record is discarded; reaching this line without NoRecordException is
                // the proof that the id exists.
                valid = true;
            } catch (NoRecordException e) {
                // For an unknown id the check fails instead of throwing.
                valid = false;
            }
        }
        return valid;
    }
}
