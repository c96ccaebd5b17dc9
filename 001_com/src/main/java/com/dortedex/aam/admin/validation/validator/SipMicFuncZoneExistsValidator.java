/*
 * Checks that a SIP microphone function of type SINGLE_FILE or PLAY_CLIP points at an existing
 * zone. Other types, a missing type and a null object pass without a lookup, and since there is no
 * required flag, nothing from the annotation is kept.
 */
package com.dortedex.aam.admin.validation.validator;

import com.dortedex.aam.admin.apiweb.v1.controller.sipmic.SipMicFuncJson;
import com.dortedex.aam.admin.apiweb.v1.controller.sipmic.SipMicFuncType;
import com.dortedex.aam.admin.orm.dao.AamZoneDao;
import com.dortedex.aam.admin.validation.annotation.SipMicFuncZoneExists;

import javax.validation.ConstraintValidator;
import javax.validation.ConstraintValidatorContext;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * Validates whether sip call zone exists in database.
 */
public class SipMicFuncZoneExistsValidator implements ConstraintValidator<SipMicFuncZoneExists, SipMicFuncJson> {

    @Autowired
    private AamZoneDao aamZoneDao;

    @Override
    public void initialize(SipMicFuncZoneExists constraintAnnotation) {
        ConstraintValidator.super.initialize(constraintAnnotation);
    }

    @Override
    public boolean isValid(SipMicFuncJson sipMicFuncJson, ConstraintValidatorContext context) {
        // Only these two types carry a zone that must exist, and an absent type becomes null here
        // and skips the check.
        if (sipMicFuncJson != null && (sipMicFuncJson.getType().orElse(null) == SipMicFuncType.SINGLE_FILE || sipMicFuncJson.getType().orElse(null) == SipMicFuncType.PLAY_CLIP)) {
            // An absent zone ID reaches findById as null, and whether the returned Optional holds
            // a value is the result.
            return aamZoneDao.findById(sipMicFuncJson.getZoneId().orElse(null)).isPresent();
        }
        return true;
    }
}
