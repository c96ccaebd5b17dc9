/*
 * Checks that a String field holds the MAC of a device known to AamDevDao, and null passes only
 * when the annotation is not required.
 */
package com.dortedex.aam.admin.validation.validator;

import com.dortedex.aam.admin.orm.dao.AamDevDao;
import com.dortedex.aam.admin.validation.annotation.DeviceExists;

import javax.annotation.Nullable;
import javax.validation.ConstraintValidator;
import javax.validation.ConstraintValidatorContext;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * Validator for device existence in the database
 */
public class DeviceExistsValidator implements ConstraintValidator<DeviceExists, String> {

    private DeviceExists constraintAnnotation;

    @Autowired
    private AamDevDao aamDevDao;

    @Override
    public void initialize(DeviceExists constraintAnnotation) {
        this.constraintAnnotation = constraintAnnotation;
        ConstraintValidator.super.initialize(constraintAnnotation);
    }

    @Override
    public boolean isValid(@Nullable String mac, ConstraintValidatorContext context) {
        // Starting value used when mac is null: required=true yields false and required=false
        // yields true.
        boolean valid = !constraintAnnotation.required();

        if (mac != null) {
            // The Optional from the lookup decides the result on its own, and the MAC string is
            // passed as given with no format check here.
            valid = aamDevDao.getDevice(mac).isPresent();
        }
        return valid;
    }

}
