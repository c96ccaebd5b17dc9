/*
 * Checks that an Integer field names an existing scheduler by loading it through
 * DbItfSchedulersDao, and null passes only when the annotation is not required.
 */
package com.dortedex.aam.admin.validation.validator;

import com.dortedex.aam.admin.orm.dao.DbItfSchedulersDao;
import com.dortedex.aam.admin.validation.annotation.SchedulerExists;

import cz.nn.nnmapper.exception.NoRecordException;

import javax.annotation.Nullable;
import javax.validation.ConstraintValidator;
import javax.validation.ConstraintValidatorContext;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * Validator for scheduler existence in the database
 */
public class SchedulerExistsValidator implements ConstraintValidator<SchedulerExists, Integer> {

    private SchedulerExists constraintAnnotation;

    @Autowired
    private DbItfSchedulersDao dbItfSchedulersDao;

    @Override
    public void initialize(SchedulerExists constraintAnnotation) {
        this.constraintAnnotation = constraintAnnotation;
        ConstraintValidator.super.initialize(constraintAnnotation);
    }

    @Override
    public boolean isValid(@Nullable Integer value, ConstraintValidatorContext context) {
        // For null input, required=true gives false and required=false gives true. A non-null
        // value overwrites this with the lookup result.
        boolean valid = !constraintAnnotation.required();

        if (value != null) {
            try {
                // The load is done only for its exception: NoRecordException means there is no
                // such scheduler, and any other exception is not caught and leaves isValid.
                dbItfSchedulersDao.load(value);
                valid = true;
            } catch (NoRecordException exception) {
                valid = false;
            }
        }
        return valid;
    }
}
