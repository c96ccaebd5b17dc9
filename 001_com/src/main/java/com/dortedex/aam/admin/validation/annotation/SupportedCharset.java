/*
 * Constraint on text values, checked by SupportedCharsetValidator; it applies to fields,
 * parameters and type arguments such as list elements.
 */
package com.dortedex.aam.admin.validation.annotation;

import com.dortedex.aam.admin.validation.validator.SupportedCharsetValidator;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import javax.validation.Constraint;
import javax.validation.Payload;

/**
 * The text can be encoded in UTF-8 (e.g. holds no unpaired surrogate).
 */
@Documented
@Constraint(validatedBy = SupportedCharsetValidator.class)
@Target({ElementType.FIELD, ElementType.PARAMETER, ElementType.TYPE_USE})
@Retention(RetentionPolicy.RUNTIME)
public @interface SupportedCharset {

    // No httpErrorStatus tag precedes this text, which does not name the charset.
    String message() default "Text contains characters that cannot be encoded";

    // Mandatory Bean Validation members; without groups, the check runs in the Default group.
    Class<?>[] groups() default {};

    Class<? extends Payload>[] payload() default {};

    /**
     * When false (the default), null is valid.
     */
    boolean required() default false;
}
