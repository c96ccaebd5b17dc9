/*
 * Range check for an Integer gain with no database access. initialize keeps the annotation so
 * isValid can read its required flag, and must therefore run first.
 */
package com.dortedex.aam.admin.validation.validator;

import com.dortedex.aam.admin.validation.annotation.OutputGain;

import javax.annotation.Nullable;
import javax.validation.ConstraintValidator;
import javax.validation.ConstraintValidatorContext;

/**
 * Validator for output gain range
 */
public class OutputGainValidator implements ConstraintValidator<OutputGain, Integer> {

    /**
     * Bounds of the gain in thousandths, both inclusive: -100000 is the lowest, 0 the highest.
     */
    private static final int MIN_OUTPUT_GAIN = -100000;
    /**
     * Zero is the top of the range, so every valid gain is zero or negative.
     */
    private static final int MAX_OUTPUT_GAIN = 0;

    private OutputGain constraintAnnotation;

    @Override
    public void initialize(OutputGain constraintAnnotation) {
        this.constraintAnnotation = constraintAnnotation;
        ConstraintValidator.super.initialize(constraintAnnotation);
    }

    @Override
    public boolean isValid(@Nullable Integer value, ConstraintValidatorContext context) {
        // Null passes unless the annotation marks the value required.
        boolean valid = !constraintAnnotation.required();

        if (value != null) {
            // Worked cases: -50000 and 0 pass, while 1 and -100001 fail. With null this line is
            // skipped.
            valid = value >= MIN_OUTPUT_GAIN && value <= MAX_OUTPUT_GAIN;
        }
        return valid;
    }
}
