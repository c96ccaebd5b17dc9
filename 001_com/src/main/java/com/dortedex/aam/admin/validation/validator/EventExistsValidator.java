/*
 * Checks that an Integer is the id of a stored calendar entry through
 * DbItfSchedulerCalendarDao.getById. initialize must run before isValid, because isValid reads the
 * required flag from the stored annotation. The DAO is injected through @Autowired, so it stays
 * null unless a Spring-aware factory creates the validator.
 */
package com.dortedex.aam.admin.validation.validator;

import com.dortedex.aam.admin.orm.dao.DbItfSchedulerCalendarDao;
import com.dortedex.aam.admin.validation.annotation.EventExists;

import cz.nn.nnmapper.exception.NoRecordException;

import javax.annotation.Nullable;
import javax.validation.ConstraintValidator;
import javax.validation.ConstraintValidatorContext;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * Validator for event (calendar entry) existence in the database
 */
public class EventExistsValidator implements ConstraintValidator<EventExists, Integer> {

    private EventExists constraintAnnotation;

    @Autowired
    private DbItfSchedulerCalendarDao dbItfSchedulerCalendarDao;

    @Override
    public void initialize(EventExists constraintAnnotation) {
        this.constraintAnnotation = constraintAnnotation;
        ConstraintValidator.super.initialize(constraintAnnotation);
    }

    @Override
    public boolean isValid(@Nullable Integer value, ConstraintValidatorContext context) {
        // Null passes unless the annotation marks the value required.
        boolean valid = !constraintAnnotation.required();

        // Only a non-null id reaches the database. For null the required flag alone decides, so
        // required=true with null gives false.
        if (value != null) {
            try {
                // An unknown id gives null or NoRecordException.
                valid = dbItfSchedulerCalendarDao.getById(value) != null;
            } catch (NoRecordException e) {
                valid = false;
            }
        }
        return valid;
    }
}
