/*
 * Constraint placed on a method or constructor rather than on a value, so SipClientValidator sees
 * the listed arguments together. Their order must match the one given in the class comment.
 */
package com.dortedex.aam.admin.validation.annotation;

import com.dortedex.aam.admin.validation.validator.SipClientValidator;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import javax.validation.Constraint;
import javax.validation.Payload;

/**
 * Cross-parameter check of a method taking (SIP server id, SIP client id[, SipServerClientJson]):
 * the client belongs to the server and a new userId is not taken.
 */
@Documented
@Constraint(validatedBy = SipClientValidator.class)
@Target({ElementType.METHOD, ElementType.CONSTRUCTOR})
@Retention(RetentionPolicy.RUNTIME)
public @interface SipClient {

    // No httpErrorStatus tag: one text covers both a client outside the server and a taken userId.
    String message() default "Invalid SIP client";

    // groups and payload are required by the Bean Validation spec; empty groups mean the Default
    // group.
    Class<?>[] groups() default {};

    Class<? extends Payload>[] payload() default {};

    /**
     * When false (the default), null is valid.
     */
    boolean required() default false;
}
