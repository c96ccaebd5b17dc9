/*
 * Constraint for a collection of uploaded files, checked by MultipartFileValidator.
 * supportedSuffixes has no default, so every use must list the accepted endings. min and max
 * default to at least one file and no upper bound.
 */
package com.dortedex.aam.admin.validation.annotation;

import com.dortedex.aam.admin.validation.validator.MultipartFileValidator;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import javax.validation.Constraint;
import javax.validation.Payload;

/**
 * Uploaded files: their count and the endings of their names.
 */
@Documented
@Constraint(validatedBy = MultipartFileValidator.class)
@Target({ElementType.FIELD, ElementType.PARAMETER, ElementType.TYPE_USE})
@Retention(RetentionPolicy.RUNTIME)
public @interface MultipartFiles {

    // No httpErrorStatus tag precedes this text, and this one default text is shared by the count
    // and the suffix rules.
    String message() default "Invalid number of files";

    // groups and payload are required by the Bean Validation spec; empty groups mean the Default
    // group.
    Class<?>[] groups() default {};

    Class<? extends Payload>[] payload() default {};

    /**
     * When false (the default), null is valid.
     */
    boolean required() default false;

    /**
     * Fewest files (inclusive).
     */
    int min() default 1;

    /**
     * Most files (inclusive).
     */
    int max() default Integer.MAX_VALUE;

    /**
     * Endings a file name must have one of, compared case-sensitively.
     */
    String[] supportedSuffixes();
}
