/*
 * Checks that a String is a MAC address written as twelve uppercase hex digits with no separators,
 * after URL-decoding it.
 */
package com.dortedex.aam.admin.validation.validator;

import com.dortedex.aam.admin.validation.annotation.MACAddress;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

import javax.validation.ConstraintValidator;
import javax.validation.ConstraintValidatorContext;

/**
 * Validator for MAC address format
 */
public class MACAddressValidator implements ConstraintValidator<MACAddress, String> {

    private MACAddress constraintAnnotation;
    /**
     * Six pairs of 0-9 or A-F, so "0A1B2C3D4E5F" matches, while lowercase digits or
     * colon-separated forms do not.
     */
    private static final String MAC_ADDRESS_PATTERN = "^([0-9A-F]{2}){6}$";

    @Override
    public void initialize(MACAddress constraintAnnotation) {
        this.constraintAnnotation = constraintAnnotation;
        ConstraintValidator.super.initialize(constraintAnnotation);
    }

    @Override
    public boolean isValid(String value, ConstraintValidatorContext context) {
        boolean valid = !constraintAnnotation.required();
        if (value != null) {
            // Decoding first lets a percent-encoded value match, but "%3A" becomes ':' and then
            // fails the pattern.
            valid = URLDecoder.decode(value, StandardCharsets.UTF_8).matches(MAC_ADDRESS_PATTERN);
        }
        return valid;
    }
}
