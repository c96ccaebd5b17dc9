package com.dortedex.aam.admin.validation.validator;

import com.dortedex.aam.admin.validation.annotation.DirTraversal;

import javax.validation.ConstraintValidator;
import javax.validation.ConstraintValidatorContext;

/**
 * Custom Validator to prevent Directory Traversal Attacks.
 */
public class DirTraversalValidator implements ConstraintValidator<DirTraversal, String> {

    /**
     * Both separator styles are listed so that Unix-style and Windows-style parent-directory steps
     * are both rejected.
     */
    public static final String DIR_UP_STRING_1 = "../";
    public static final String DIR_UP_STRING_2 = "..\\";

    private DirTraversal constraintAnnotation;

    @Override
    public void initialize(DirTraversal constraintAnnotation) {
        this.constraintAnnotation = constraintAnnotation;
        ConstraintValidator.super.initialize(constraintAnnotation);
    }

    @Override
    public boolean isValid(String value, ConstraintValidatorContext context) {
        boolean valid = !constraintAnnotation.required();

        if (value != null) {
            // This is a substring test plus a check of a trailing parent step. "a/../b", "a\..\b",
            // ".." and "a/.." fail, while "a..b" passes because no separator touches the dots.
            valid = !value.contains(DIR_UP_STRING_1) && !value.contains(DIR_UP_STRING_2)
                    && !value.equals("..") && !value.endsWith("/..") && !value.endsWith("\\..");
        }
        return valid;
    }

}
