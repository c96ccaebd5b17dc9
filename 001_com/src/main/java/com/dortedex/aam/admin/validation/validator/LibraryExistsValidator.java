/*
 * Checks that an Integer field names an existing library row by looking it up through
 * AamLibraryDao, and null passes only when the annotation is not required.
 */
package com.dortedex.aam.admin.validation.validator;

import com.dortedex.aam.admin.orm.dao.AamLibraryDao;
import com.dortedex.aam.admin.validation.annotation.LibraryExists;

import javax.annotation.Nullable;
import javax.validation.ConstraintValidator;
import javax.validation.ConstraintValidatorContext;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * Validator for library existence in the database
 */
public class LibraryExistsValidator implements ConstraintValidator<LibraryExists, Integer> {
    private LibraryExists constraintAnnotation;

    /**
     * Package-private and field-injected, so it is filled only when Spring builds the validator
     * instance.
     */
    @Autowired
    AamLibraryDao aamLibraryDao;

    @Override
    public void initialize(LibraryExists constraintAnnotation) {
        this.constraintAnnotation = constraintAnnotation;
        ConstraintValidator.super.initialize(constraintAnnotation);
    }

    @Override
    public boolean isValid(@Nullable Integer value, ConstraintValidatorContext context) {
        boolean valid = !constraintAnnotation.required();
        if (value != null) {
            // This DAO returns an Optional, so a missing library shows up as an empty result
            // rather than as an exception like the other lookups.
            if (aamLibraryDao.findById(value).isPresent()) {
                valid = true;
            } else {
                valid = false;
            }
        }
        return valid;
    }
}
