/*
 * Range constraint for an output gain, checked by OutputGainValidator; the bounds appear here only
 * in the texts, not as members.
 */
package com.dortedex.aam.admin.validation.annotation;

import com.dortedex.aam.admin.validation.validator.OutputGainValidator;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import javax.validation.Constraint;
import javax.validation.Payload;

/**
 * The value is an output gain in the range -100000 to 0.
 */
@Documented
@Constraint(validatedBy = OutputGainValidator.class)
@Target({ElementType.FIELD, ElementType.PARAMETER, ElementType.TYPE_USE})
@Retention(RetentionPolicy.RUNTIME)
public @interface OutputGain {

    // The bounds in this text and in the class comment are not read by any code, so they must be
    // edited by hand if the validator's range changes.
    String message() default "Output gain must be in range <-100000, 0>";

    // Every Bean Validation constraint declares groups and payload; when no groups are given, the
    // check belongs to the Default group.
    Class<?>[] groups() default {};

    Class<? extends Payload>[] payload() default {};

    /**
     * When false (the default), null is valid.
     */
    boolean required() default false;
}
