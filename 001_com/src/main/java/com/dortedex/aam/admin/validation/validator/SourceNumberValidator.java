/*
 * Checks that an Integer source number lies in the inclusive range 1 to 8, and null passes only
 * when the annotation is not required.
 */
package com.dortedex.aam.admin.validation.validator;

import com.dortedex.aam.admin.validation.annotation.SourceNumberValid;

import cz.nn.nnmapper.exception.NoRecordException;

import javax.annotation.Nullable;
import javax.validation.ConstraintValidator;
import javax.validation.ConstraintValidatorContext;

/**
 * Validator for source number range
 */
public class SourceNumberValidator implements ConstraintValidator<SourceNumberValid, Integer> {

    private SourceNumberValid constraintAnnotation;

    @Override
    public void initialize(SourceNumberValid constraintAnnotation) {
        this.constraintAnnotation = constraintAnnotation;
        ConstraintValidator.super.initialize(constraintAnnotation);
    }

    @Override
    public boolean isValid(@Nullable Integer value, ConstraintValidatorContext context) {
        boolean valid = !constraintAnnotation.required();

        if (value != null) {
            try {
                // Both bounds are inclusive, so 1 and 8 pass while 0 and 9 fail. Unboxing can't
                // meet null here because this branch runs only for a non-null value.
                valid = value >= 1 && value <= 8;
            } catch (NoRecordException exception) {
                valid = false;
            }
        }
        return valid;
    }
}
