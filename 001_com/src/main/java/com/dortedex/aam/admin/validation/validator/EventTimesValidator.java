/*
 * Checks an EventJson as a whole, so the constraint sits on the type rather than on a field. The
 * validator keeps no state, and initialize adds nothing.
 */
package com.dortedex.aam.admin.validation.validator;

import com.dortedex.aam.admin.apiweb.v1.controller.event.EventJson;
import com.dortedex.aam.admin.validation.annotation.EventTimes;

import javax.validation.ConstraintValidator;
import javax.validation.ConstraintValidatorContext;

/**
 * Validator for the order of an event's times
 */
public class EventTimesValidator implements ConstraintValidator<EventTimes, EventJson> {

    @Override
    public void initialize(EventTimes constraintAnnotation) {
        ConstraintValidator.super.initialize(constraintAnnotation);
    }

    @Override
    public boolean isValid(EventJson eventJson, ConstraintValidatorContext context) {
        // A missing time is not compared, so a patch may send only one of them. Equal times pass.
        if (eventJson == null || eventJson.getFrom() == null || eventJson.getTo() == null) {
            return true;
        }
        // Fails only when to is strictly before from. For example, from 10:00 with to 09:00 gives
        // false, while to equal to from gives true.
        return !eventJson.getTo().isBefore(eventJson.getFrom());
    }
}
