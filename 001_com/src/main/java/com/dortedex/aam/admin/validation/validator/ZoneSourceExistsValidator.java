/*
 * Validates that an Integer id refers to a record the source DAO can find by id. A null id passes
 * only when the annotation's required flag is false.
 */
package com.dortedex.aam.admin.validation.validator;

import com.dortedex.aam.admin.orm.dao.AamPropSourceDao;
import com.dortedex.aam.admin.validation.annotation.ZoneSourceExists;

import javax.annotation.Nullable;
import javax.validation.ConstraintValidator;
import javax.validation.ConstraintValidatorContext;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * Zone source exists automatic validator class
 *
 */
public class ZoneSourceExistsValidator implements ConstraintValidator<ZoneSourceExists, Integer> {

	private ZoneSourceExists constraintAnnotation;

	@Autowired
	private AamPropSourceDao aamPropSourceDao;

	@Override
	public void initialize(ZoneSourceExists constraintAnnotation) {
		// Kept so isValid can read the required flag on each call.
		this.constraintAnnotation = constraintAnnotation;
		ConstraintValidator.super.initialize(constraintAnnotation);
	}

	@Override
	public boolean isValid(@Nullable Integer value, ConstraintValidatorContext context) {

		boolean valid = !constraintAnnotation.required();
		if (value != null) {
			// For any non-null id the lookup alone decides, whatever the required flag says.
			valid = aamPropSourceDao.findById(value).isPresent();
		}

		return valid;
	}

}
