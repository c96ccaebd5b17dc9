/*
 * Validates an uploaded file array in two stages: the file count must fall within the annotation's
 * min and max, and then each file's original name must end with a supported suffix. A null array
 * passes only when the annotation is not required. The first file that fails the suffix test
 * replaces the default violation with a message carrying HTTP status 415 and the allowed suffixes.
 */
package com.dortedex.aam.admin.validation.validator;

import com.dortedex.aam.admin.validation.annotation.MultipartFiles;

import java.text.MessageFormat;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.validation.ConstraintValidator;
import javax.validation.ConstraintValidatorContext;

import org.springframework.http.HttpStatus;
import org.springframework.web.multipart.MultipartFile;

/**
 * Validator for multiple files upload:<br/>
 * - requestedFiles min and max<br/>
 * - file types extension
 */
public class MultipartFileValidator implements ConstraintValidator<MultipartFiles, MultipartFile[]> {

    private MultipartFiles constraintAnnotation;

    @Override
    public void initialize(MultipartFiles constraintAnnotation) {
        this.constraintAnnotation = constraintAnnotation;
        ConstraintValidator.super.initialize(constraintAnnotation);
    }

    @Override
    public boolean isValid(MultipartFile[] value, ConstraintValidatorContext context) {

        if (constraintAnnotation.required() && value == null) {
            return false;
        }

        if (value == null) {
            return true;
        }

        // Both bounds are inclusive, so with min=1 and max=3 an empty array or four files give
        // false and keep the default message.
        boolean valid = (value.length >= constraintAnnotation.min() && value.length <= constraintAnnotation.max());

        if (valid) {
            // Every file name has to end with one of the supported suffixes
            List<String> types = Arrays.asList(constraintAnnotation.supportedSuffixes());

            for (MultipartFile file : value) {

                // The lambda can't assign a plain local boolean, so an AtomicBoolean serves as its
                // mutable flag.
                AtomicBoolean validType = new AtomicBoolean(false);

                types.forEach(suffix -> {
                    // The suffix test is case-sensitive, so "a.WAV" fails against ".wav", and a
                    // file with no original name always fails.
                    if (file.getOriginalFilename() != null && file.getOriginalFilename().endsWith(suffix)) {
                        validType.set(true);
                    }
                });

                if (!validType.get()) {
                    valid = validType.get();
                    context.disableDefaultConstraintViolation();
                    context.buildConstraintViolationWithTemplate(
                            MessageFormat.format(
                                    "<httpErrorStatus={0}> Invalid type of one or more files! " +
                                            "Supported file types: {1}", HttpStatus.UNSUPPORTED_MEDIA_TYPE.value(), types))
                            .addConstraintViolation();
                    // Stops at the first bad file so that only one custom violation is added.
                    break;
                }
            }
        }

        return valid;
    }

}
