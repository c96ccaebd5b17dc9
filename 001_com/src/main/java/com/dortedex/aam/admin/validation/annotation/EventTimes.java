/*
 * Class-level constraint: EventTimesValidator is handed the whole annotated object, because
 * comparing two of its times needs both at once.
 */
package com.dortedex.aam.admin.validation.annotation;

import com.dortedex.aam.admin.validation.validator.EventTimesValidator;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import javax.validation.Constraint;
import javax.validation.Payload;

/**
 * The event's to is not before its from.
 */
@Documented
@Constraint(validatedBy = EventTimesValidator.class)
@Target({ElementType.TYPE})
@Retention(RetentionPolicy.RUNTIME)
public @interface EventTimes {

    // There is no required member here, so no switch decides how null is treated.
    String message() default "Event must not end before it starts";

    // groups and payload are required by the Bean Validation spec; empty groups mean the Default
    // group.
    Class<?>[] groups() default {};

    Class<? extends Payload>[] payload() default {};
}
