/*
 * Class-level constraint: SipTlsValidator receives the whole annotated object, so it can compare
 * two of its ports.
 */
package com.dortedex.aam.admin.validation.annotation;

import com.dortedex.aam.admin.validation.validator.SipTlsValidator;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import javax.validation.Constraint;
import javax.validation.Payload;

/**
 * The TLS and TCP ports of a SIP server differ.
 */
@Documented
@Constraint(validatedBy = SipTlsValidator.class)
@Target({ElementType.TYPE})
@Retention(RetentionPolicy.RUNTIME)
public @interface SipTls {

    // There is no required member here, so no switch decides how null is treated.
    String message() default "TLS port must differ from TCP port";

    // groups and payload are required by the Bean Validation spec; empty groups mean the Default
    // group.
    Class<?>[] groups() default {};

    Class<? extends Payload>[] payload() default {};
}
