/*
 * Constraint checked by SipMicFuncZoneExistsValidator, accepted on a class, field, parameter or
 * type argument. It has no required member, so nothing here switches how null is treated.
 */
package com.dortedex.aam.admin.validation.annotation;

import com.dortedex.aam.admin.validation.validator.SipMicFuncZoneExistsValidator;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import javax.validation.Constraint;
import javax.validation.Payload;

/**
 * A SINGLE_FILE or PLAY_CLIP function of a SIP MIC names a stored zone.
 */
@Documented
@Constraint(validatedBy = SipMicFuncZoneExistsValidator.class)
@Target({ElementType.TYPE, ElementType.FIELD, ElementType.PARAMETER, ElementType.TYPE_USE})
@Retention(RetentionPolicy.RUNTIME)
public @interface SipMicFuncZoneExists {

    // Carries no httpErrorStatus tag, unlike the plain existence checks.
    String message() default "Zone of the function does not exist";

    // groups and payload are required by the Bean Validation spec; the empty groups default puts
    // the check in the Default group.
    Class<?>[] groups() default {};

    Class<? extends Payload>[] payload() default {};
}
