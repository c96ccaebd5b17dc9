/*
 * Checks that an Integer is the id of a stored library item through AamLibraryItemDao.findById.
 * initialize keeps the annotation for isValid, which needs its required flag, so initialize must
 * run first. The DAO is an @Autowired field and stays null unless a Spring-aware factory builds
 * the validator.
 */
package com.dortedex.aam.admin.validation.validator;

import com.dortedex.aam.admin.orm.dao.AamLibraryItemDao;
import com.dortedex.aam.admin.validation.annotation.LibraryItemExists;

import cz.nn.nnmapper.exception.NoRecordException;

import javax.annotation.Nullable;
import javax.validation.ConstraintValidator;
import javax.validation.ConstraintValidatorContext;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * Validator for library item existence in the database
 */
public class LibraryItemExistsValidator implements ConstraintValidator<LibraryItemExists, Integer> {

    private LibraryItemExists constraintAnnotation;

    @Autowired
    private AamLibraryItemDao aamLibraryItemDao;

    @Override
    public void initialize(LibraryItemExists constraintAnnotation) {
        this.constraintAnnotation = constraintAnnotation;
        ConstraintValidator.super.initialize(constraintAnnotation);
    }

    @Override
    public boolean isValid(@Nullable Integer value, ConstraintValidatorContext context) {
        // Null passes unless the annotation marks the value required.
        boolean valid = !constraintAnnotation.required();

        // With null nothing is looked up, and the result is the negated required flag: false when
        // required, true otherwise.
        if (value != null) {
            try {
                // findById gives null for an unknown id.
                valid = aamLibraryItemDao.findById(value) != null;
            } catch (NoRecordException e) {
                valid = false;
            }
        }
        return valid;
    }
}
