/*
 * Constraint checked by CertExistsValidator, accepted on fields, parameters and type arguments
 * such as list elements.
 */
package com.dortedex.aam.admin.validation.annotation;

import com.dortedex.aam.admin.validation.validator.CertExistsValidator;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import javax.validation.Constraint;
import javax.validation.Payload;

/**
 * The value is the id of a stored certificate.
 */
@Documented
@Constraint(validatedBy = CertExistsValidator.class)
@Target({ElementType.FIELD, ElementType.PARAMETER, ElementType.TYPE_USE})
@Retention(RetentionPolicy.RUNTIME)
public @interface CertExists {

    // An httpErrorStatus tag of 404 in angle brackets precedes the readable text.
    String message() default "<httpErrorStatus=404> Certificate does not exist";

    // Mandatory Bean Validation members; when no groups are given, the check belongs to the
    // Default group.
    Class<?>[] groups() default {};

    Class<? extends Payload>[] payload() default {};

    /**
     * When false (the default), null is valid.
     */
    boolean required() default false;
}
