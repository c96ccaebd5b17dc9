/*
 * Constraint on a port number, checked by TcpPortAvailableValidator; the port's state is read when
 * validation runs.
 */
package com.dortedex.aam.admin.validation.annotation;

import com.dortedex.aam.admin.validation.validator.TcpPortAvailableValidator;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import javax.validation.Constraint;
import javax.validation.Payload;

/**
 * The value is a TCP port not in use.
 */
@Documented
@Constraint(validatedBy = TcpPortAvailableValidator.class)
@Target({ElementType.FIELD, ElementType.PARAMETER, ElementType.TYPE_USE})
@Retention(RetentionPolicy.RUNTIME)
public @interface TcpPortAvailable {

    // No httpErrorStatus tag precedes this text.
    String message() default "TCP port is already in use";

    // groups and payload are required by the Bean Validation spec; empty groups mean the Default
    // group.
    Class<?>[] groups() default {};

    Class<? extends Payload>[] payload() default {};

    /**
     * When false (the default), null is valid.
     */
    boolean required() default false;
}
