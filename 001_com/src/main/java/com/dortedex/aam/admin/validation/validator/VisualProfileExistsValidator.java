/*
 * Applies only the required rule to a Long id. initialize must run before isValid, which reads the
 * stored annotation.
 */
package com.dortedex.aam.admin.validation.validator;

import com.dortedex.aam.admin.validation.annotation.VisualProfileExists;

import javax.annotation.Nullable;
import javax.validation.ConstraintValidator;
import javax.validation.ConstraintValidatorContext;

/**
 * Validator for visual profile ids. No table of visual profiles is named by this program, so
 * only the required flag is checked.
 */
public class VisualProfileExistsValidator implements ConstraintValidator<VisualProfileExists, Long> {

    /**
     * Set by initialize.
     */
    private VisualProfileExists constraintAnnotation;

    @Override
    public void initialize(VisualProfileExists constraintAnnotation) {
        this.constraintAnnotation = constraintAnnotation;
        ConstraintValidator.super.initialize(constraintAnnotation);
    }

    /**
     * Worked cases: required=true with null gives false, required=false with null gives true, and
     * any Long such as 0 or -1 gives true.
     */
    @Override
    public boolean isValid(@Nullable Long value, ConstraintValidatorContext context) {
        // Null passes unless the annotation marks the value required; any id passes.
        return value != null || !constraintAnnotation.required();
    }
}
