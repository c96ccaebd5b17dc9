/*
 * Range constraint for source numbers, checked by SourceNumberValidator, accepted on fields,
 * parameters and type arguments.
 */
package com.dortedex.aam.admin.validation.annotation;

import com.dortedex.aam.admin.validation.validator.SourceNumberValidator;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import javax.validation.Constraint;
import javax.validation.Payload;

/**
 * The value is a source number from 1 to 8.
 */
@Documented
@Constraint(validatedBy = SourceNumberValidator.class)
@Target({ElementType.FIELD, ElementType.PARAMETER, ElementType.TYPE_USE})
@Retention(RetentionPolicy.RUNTIME)
public @interface SourceNumberValid {

    // The range 1 to 8 is enforced in SourceNumberValidator; this text and the class comment only
    // repeat it.
    String message() default "Source number must be in range <1, 8>";

    // groups and payload are required by the Bean Validation spec; the empty groups default puts
    // the check in the Default group.
    Class<?>[] groups() default {};

    Class<? extends Payload>[] payload() default {};

    /**
     * When false (the default), null is valid.
     */
    boolean required() default false;
}
