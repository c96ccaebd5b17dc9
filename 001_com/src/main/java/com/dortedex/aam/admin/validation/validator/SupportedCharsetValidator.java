/*
 * Checks that a String can be encoded as UTF-8, with no database access. initialize stores the
 * annotation for the required flag that isValid reads.
 */
package com.dortedex.aam.admin.validation.validator;

import com.dortedex.aam.admin.validation.annotation.SupportedCharset;

import java.nio.charset.StandardCharsets;

import javax.annotation.Nullable;
import javax.validation.ConstraintValidator;
import javax.validation.ConstraintValidatorContext;

/**
 * Validator for text that has to be stored and sent as UTF-8
 */
public class SupportedCharsetValidator implements ConstraintValidator<SupportedCharset, String> {

    private SupportedCharset constraintAnnotation;

    @Override
    public void initialize(SupportedCharset constraintAnnotation) {
        this.constraintAnnotation = constraintAnnotation;
        ConstraintValidator.super.initialize(constraintAnnotation);
    }

    @Override
    public boolean isValid(@Nullable String value, ConstraintValidatorContext context) {
        // Null passes unless the annotation marks the value required.
        boolean valid = !constraintAnnotation.required();

        // A fresh encoder is made on each call because a CharsetEncoder keeps state and is not
        // safe to share, and isValid may run on several threads at once. An empty string always
        // passes.
        if (value != null) {
            // Fails only on text UTF-8 cannot encode, such as an unpaired surrogate.
            valid = StandardCharsets.UTF_8.newEncoder().canEncode(value);
        }
        return valid;
    }
}
