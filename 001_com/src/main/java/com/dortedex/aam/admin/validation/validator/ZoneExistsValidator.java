/*
 * Validates an Integer zone id by loading the zone through the DAO, then optionally narrowing the
 * result by the annotation's allowed types and its rootZonePossible flag. initialize stores the
 * annotation that isValid reads on each call, so it must run first. A null id passes only when the
 * annotation is not required.
 */
package com.dortedex.aam.admin.validation.validator;

import com.dortedex.aam.admin.api.json.ZoneJson;
import com.dortedex.aam.admin.orm.dao.AamZoneDao;
import com.dortedex.aam.admin.validation.annotation.ZoneExists;

import cz.nn.netspeaker.common.gen.enums.NetspkEAamZoneType;

import java.text.MessageFormat;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;

import javax.annotation.Nullable;
import javax.validation.ConstraintValidator;
import javax.validation.ConstraintValidatorContext;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * Zone exists automatic validator class
 *
 */
public class ZoneExistsValidator implements ConstraintValidator<ZoneExists, Integer> {

	private ZoneExists constraintAnnotation;

	@Autowired
	private AamZoneDao aamZoneDao;

	@Override
	public void initialize(ZoneExists constraintAnnotation) {
		this.constraintAnnotation = constraintAnnotation;
		ConstraintValidator.super.initialize(constraintAnnotation);
	}

	@Override
	public boolean isValid(@Nullable Integer value, ConstraintValidatorContext context) {

		boolean valid = !constraintAnnotation.required();
		if (value != null) {

			Optional<ZoneJson> aamZone = aamZoneDao.findById(value);
			valid = aamZone.isPresent();

			if (aamZone.isPresent()) {

				ZoneJson zone = aamZone.get();

				// An empty types array skips this check, so any zone type is accepted.
				if (constraintAnnotation.types().length > 0) {

					// check if zone is of certain type
					List<NetspkEAamZoneType> types = Arrays.asList(constraintAnnotation.types());
					valid = types.contains(zone.getType());
					if (!valid) {
						// Swaps the default message for one listing the allowed types, e.g. "Zone
						// is not of type [PHYSICAL]".
						context.disableDefaultConstraintViolation();
						context.buildConstraintViolationWithTemplate(MessageFormat.format("Zone is not of type {0}", types)).addConstraintViolation();
					}
				}

				if (!constraintAnnotation.rootZonePossible()) {

					// if root zone is not allowed, a physical zone must have a parent
					if (valid && zone.getType().equals(NetspkEAamZoneType.PHYSICAL)) {
						valid = zone.getParentZoneId() != null;
					}
				}
			}
		}

		return valid;
	}

}
