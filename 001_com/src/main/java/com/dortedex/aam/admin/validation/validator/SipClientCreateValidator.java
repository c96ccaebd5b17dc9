/*
 * Validates a SIP client JSON before creation: it passes only when it carries a user ID that no
 * existing SIP stack user already has. A null object passes when the annotation is not required,
 * and setting the system property customValidation.allowed to "false" skips the check altogether.
 */
package com.dortedex.aam.admin.validation.validator;

import static com.dortedex.aam.admin.util.JsonNullableUtils.valueOrNull;

import com.dortedex.aam.admin.apiweb.v1.controller.sipserver.SipServerClientJson;
import com.dortedex.aam.admin.orm.dao.telephony.SipStackUsersDao;
import com.dortedex.aam.admin.validation.annotation.SipClientCreate;

import javax.validation.ConstraintValidator;
import javax.validation.ConstraintValidatorContext;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * Validation of sipClient during creation
 */
public class SipClientCreateValidator implements ConstraintValidator<SipClientCreate, SipServerClientJson> {

    private SipClientCreate constraintAnnotation;

    @Autowired
    private SipStackUsersDao sipStackUsersDao;

    @Override
    public void initialize(SipClientCreate constraintAnnotation) {
        this.constraintAnnotation = constraintAnnotation;
        ConstraintValidator.super.initialize(constraintAnnotation);
    }

    @Override
    public boolean isValid(SipServerClientJson sipServerClientJson, ConstraintValidatorContext context) {
        if (System.getProperty("customValidation.allowed") != null) {
            if ("false".equals(System.getProperty("customValidation.allowed"))) {
                return true;
            }
        }
        boolean valid = !constraintAnnotation.required();

        if (sipServerClientJson != null) {
            // A missing or undefined userId fails even on an optional annotation, because
            // valueOrNull yields null and sends control to the else branch. For example, userId
            // "200" passes only if checkUserinfoExists("200") is false.
            if (valueOrNull(sipServerClientJson.getUserId()) != null &&  !sipStackUsersDao.checkUserinfoExists(valueOrNull(sipServerClientJson.getUserId()))) {
                valid = true;
            } else {
                valid = false;
            }
        }
        return valid;
    }
}
