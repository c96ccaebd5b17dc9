/*
 * Checks that an Integer names a stored colour by asking AamColourDao for it. The provider calls
 * initialize first, which stores the annotation; isValid then reads its required flag, so calling
 * isValid before initialize would throw NullPointerException. The DAO arrives by field injection
 * and stays null unless a Spring-aware factory builds the validator.
 */
package com.dortedex.aam.admin.validation.validator;

import com.dortedex.aam.admin.orm.dao.AamColourDao;
import com.dortedex.aam.admin.validation.annotation.ColorExists;

import cz.nn.nnmapper.exception.NoRecordException;

import javax.annotation.Nullable;
import javax.validation.ConstraintValidator;
import javax.validation.ConstraintValidatorContext;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * Validator for colour existence in the database
 */
public class ColorExistsValidator implements ConstraintValidator<ColorExists, Integer> {

    /**
     * Holds the placement's settings between initialize and isValid.
     */
    private ColorExists constraintAnnotation;

    @Autowired
    private AamColourDao aamColourDao;

    @Override
    public void initialize(ColorExists constraintAnnotation) {
        this.constraintAnnotation = constraintAnnotation;
        ConstraintValidator.super.initialize(constraintAnnotation);
    }

    @Override
    public boolean isValid(@Nullable Integer value, ConstraintValidatorContext context) {
        // Null passes unless the annotation marks the value required.
        boolean valid = !constraintAnnotation.required();

        if (value != null) {
            try {
                // getColor throws NoRecordException for an unknown id.
                valid = aamColourDao.getColor(value) != null;
            } catch (NoRecordException e) {
                // An unknown id becomes a failed check instead of an exception.
                valid = false;
            }
        }
        return valid;
    }
}
