/*
 * Format constraint for MAC address strings, checked by MACAddressValidator; it applies to fields,
 * parameters and type arguments.
 */
package com.dortedex.aam.admin.validation.annotation;

import com.dortedex.aam.admin.validation.validator.MACAddressValidator;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import javax.validation.Constraint;
import javax.validation.Payload;

/**
 * The value is a MAC address: twelve uppercase hex digits without separators.
 */
@Documented
@Constraint(validatedBy = MACAddressValidator.class)
@Target({ElementType.FIELD, ElementType.PARAMETER, ElementType.TYPE_USE})
@Retention(RetentionPolicy.RUNTIME)
public @interface MACAddress {

    // The format is spelled out here and in the class comment, while the check itself lives in
    // MACAddressValidator; no httpErrorStatus tag precedes the text.
    String message() default "Invalid MAC address, expected 12 uppercase hex digits";

    // Mandatory Bean Validation members; without groups, the check runs in the Default group.
    Class<?>[] groups() default {};

    Class<? extends Payload>[] payload() default {};

    /**
     * When false (the default), null is valid.
     */
    boolean required() default false;
}
