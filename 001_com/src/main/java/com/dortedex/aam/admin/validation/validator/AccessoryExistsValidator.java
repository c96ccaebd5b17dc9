/*
 * Checks that an Integer field names an existing accessory record by asking AamDevAccessoryDao for
 * it, and the annotation's required flag decides the result for null.
 */
package com.dortedex.aam.admin.validation.validator;

import com.dortedex.aam.admin.orm.dao.AamDevAccessoryDao;
import com.dortedex.aam.admin.validation.annotation.AccessoryExists;

import cz.nn.nnmapper.exception.NoRecordException;

import javax.annotation.Nullable;
import javax.validation.ConstraintValidator;
import javax.validation.ConstraintValidatorContext;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * Validator for accessory existence in the database
 */
public class AccessoryExistsValidator implements ConstraintValidator<AccessoryExists, Integer> {

    /**
     * Stored by initialize so that isValid can read required(), which means isValid depends on
     * initialize having run first.
     */
    private AccessoryExists constraintAnnotation;

    @Autowired
    private AamDevAccessoryDao aamDevAccessoryDao;

    @Override
    public void initialize(AccessoryExists constraintAnnotation) {
        this.constraintAnnotation = constraintAnnotation;
        ConstraintValidator.super.initialize(constraintAnnotation);
    }

    @Override
    public boolean isValid(@Nullable Integer value, ConstraintValidatorContext context) {
        // Default for null input: a missing value passes unless the annotation is required, so
        // required=false gives true.
        boolean valid = !constraintAnnotation.required();

        if (value != null) {
            try {
                // Only a thrown NoRecordException marks the accessory as absent, and the returned
                // record is thrown away.
                aamDevAccessoryDao.findById(value);
                valid = true;
            } catch (NoRecordException e) {
                valid = false;
            }
        }
        return valid;
    }
}
