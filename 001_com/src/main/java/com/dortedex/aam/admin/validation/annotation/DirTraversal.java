/*
 * Constraint for path strings, checked by DirTraversalValidator, usable on fields, parameters and
 * type arguments such as list elements.
 */
package com.dortedex.aam.admin.validation.annotation;

import com.dortedex.aam.admin.validation.validator.DirTraversalValidator;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import javax.validation.Constraint;
import javax.validation.Payload;

/**
 * The path holds no step up to a parent directory ("../" or "..\").
 */
@Documented
@Constraint(validatedBy = DirTraversalValidator.class)
@Target({ElementType.FIELD, ElementType.PARAMETER, ElementType.TYPE_USE})
@Retention(RetentionPolicy.RUNTIME)
public @interface DirTraversal {

    // Unlike the existence checks, this message carries no httpErrorStatus tag.
    String message() default "Path must not lead to a parent directory";

    // Mandatory Bean Validation members; without groups, the check runs in the Default group.
    Class<?>[] groups() default {};

    Class<? extends Payload>[] payload() default {};

    /**
     * When false (the default), null is valid.
     */
    boolean required() default false;
}
