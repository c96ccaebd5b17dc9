/*
 * Declares a runtime Bean Validation constraint checked by ZoneExistsValidator. Besides the
 * standard message, groups and payload members, it carries required, a filter of allowed
 * NetspkEAamZoneType values and the rootZonePossible switch for physical zones.
 */
package com.dortedex.aam.admin.validation.annotation;

import com.dortedex.aam.admin.validation.validator.ZoneExistsValidator;

import cz.nn.netspeaker.common.gen.enums.NetspkEAamZoneType;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import javax.validation.Constraint;
import javax.validation.Payload;

/**
 * The value is the id of a stored zone, optionally of given types.
 */
@Documented
@Constraint(validatedBy = ZoneExistsValidator.class)
@Target({ElementType.FIELD, ElementType.PARAMETER, ElementType.TYPE_USE})
@Retention(RetentionPolicy.RUNTIME)
public @interface ZoneExists {

    // Default violation text, with the same angle-bracket prefix as the other existence
    // constraints.
    String message() default "<httpErrorStatus=404> Zone does not exist";

    // Empty, so the constraint runs in the Default group.
    Class<?>[] groups() default {};

    Class<? extends Payload>[] payload() default {};

    /**
     * When false (the default), null is valid.
     */
    boolean required() default false;

    /**
     * Allowed zone types; empty allows every type.
     */
    NetspkEAamZoneType[] types() default {};

    /**
     * When false (the default), a physical zone must have a parent zone.
     */
    boolean rootZonePossible() default false;
}
