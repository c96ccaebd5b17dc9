/*
 * Constraint on a SIP client to be created, checked by SipClientCreateValidator. It can sit on the
 * class itself or on a field or parameter, but, lacking TYPE_USE, not on a list element type.
 */
package com.dortedex.aam.admin.validation.annotation;

import com.dortedex.aam.admin.validation.validator.SipClientCreateValidator;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import javax.validation.Constraint;
import javax.validation.Payload;

/**
 * A SIP client to create has a userId that is not stored yet.
 */
@Documented
@Constraint(validatedBy = SipClientCreateValidator.class)
@Target({ElementType.TYPE, ElementType.FIELD, ElementType.PARAMETER})
@Retention(RetentionPolicy.RUNTIME)
public @interface SipClientCreate {

    // One text covers both a missing userId and one that is already taken.
    String message() default "SIP client userId is missing or already exists";

    // Every Bean Validation constraint declares groups and payload; when no groups are given, the
    // check belongs to the Default group.
    Class<?>[] groups() default {};

    Class<? extends Payload>[] payload() default {};

    /**
     * When false (the default), null is valid.
     */
    boolean required() default false;
}
