/*
 * Cross-parameter validation for a SIP client update, which receives the method's arguments as an
 * Object array. It checks in order that the SIP server exists, that the client exists, that the
 * client belongs to that server, and optionally that a new user ID is not taken. Each failure
 * replaces the default violation with its own message, and customValidation.allowed set to "false"
 * turns the whole check off.
 */
package com.dortedex.aam.admin.validation.validator;

import static com.dortedex.aam.admin.util.JsonNullableUtils.valueOrNull;

import com.dortedex.aam.admin.apiweb.v1.controller.sipserver.SipServerClientJson;
import com.dortedex.aam.admin.db.model.sub.SipStackUsers;
import com.dortedex.aam.admin.orm.dao.telephony.SipStackCfgDao;
import com.dortedex.aam.admin.orm.dao.telephony.SipStackUsersDao;
import com.dortedex.aam.admin.validation.annotation.SipClient;

import cz.nn.common.spring.web.error.AxisErrorException;
import cz.nn.nnmapper.exception.NoRecordException;

import java.text.MessageFormat;
import java.util.stream.Stream;

import javax.validation.ConstraintValidator;
import javax.validation.ConstraintValidatorContext;
import javax.validation.constraintvalidation.SupportedValidationTarget;
import javax.validation.constraintvalidation.ValidationTarget;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * Validation of sipClient during update
 */
@SupportedValidationTarget(value = {ValidationTarget.PARAMETERS})
public class SipClientValidator implements ConstraintValidator<SipClient, Object[]> {

    private SipClient constraintAnnotation;

    @Autowired
    private SipStackCfgDao sipStackCfgDao;

    @Autowired
    private SipStackUsersDao sipStackUsersDao;

    @Override
    public void initialize(SipClient constraintAnnotation) {
        this.constraintAnnotation = constraintAnnotation;
        ConstraintValidator.super.initialize(constraintAnnotation);
    }

    // Params[0] = sipServer ID
    // Params[1] = sipClient ID
    @Override
    public boolean isValid(Object[] value, ConstraintValidatorContext context) {
        if (System.getProperty("customValidation.allowed") != null) {
            if ("false".equals(System.getProperty("customValidation.allowed"))) {
                return true;
            }
        }
        // Used only when the server or client ID argument is null: true for an optional
        // annotation, false for a required one.
        boolean valid = !constraintAnnotation.required();

        // Both ID slots must be present, and the casts expect the first two parameters to be
        // Integer IDs.
        if (value[0] != null && value[1] != null) {
            Integer serverId = (Integer) value[0];
            Integer clientId = (Integer) value[1];

            try {
                // Server validation
                sipStackCfgDao.load(serverId);
                // Nested so that a missing client gets its own message, while a NoRecordException
                // from the server load jumps past this block to the outer catch.
                try {
                    // Client validation
                    SipStackUsers existingUser = sipStackUsersDao.loadWithStationsById(clientId);

                    // Ownership test: the client's port value is compared with the server ID. Port
                    // 5 under server 5 passes, but under server 7 it reports that the client does
                    // not belong to server 7.
                    if (existingUser.getPort().equals(serverId)) {
                        // Validation of sipServerClientJson unique userId if it is passed as third parameter
                        if (value.length == 3 && value[2] instanceof SipServerClientJson) {
                            // The optional third argument is the update body, and without it the
                            // ownership check alone decides.
                            SipServerClientJson sipServerClientJson = (SipServerClientJson) value[2];

                            // Users sharing the edited client's userinfo are left out, so
                            // resubmitting the client's own user ID is not counted as a clash.
                            Stream<SipStackUsers> usersToValidate = sipStackUsersDao.loadClients().stream()
                                    .filter(user -> !user.getUserinfo().equals(existingUser.getUserinfo()));

                            // For example, changing client "100" to userId "200" fails with "Non
                            // unique userId" if another client already has "200", while keeping
                            // "100" passes.
                            if (usersToValidate.anyMatch(user -> user.getUserinfo().equals(valueOrNull(sipServerClientJson.getUserId())))) {
                                valid = false;
                                context.disableDefaultConstraintViolation();
                                context.buildConstraintViolationWithTemplate("Non unique userId")
                                        .addConstraintViolation();

                            } else {
                                valid = true;
                            }
                        } else {
                            valid = true;
                        }
                    } else {
                        valid = false;
                        context.disableDefaultConstraintViolation();
                        context.buildConstraintViolationWithTemplate(
                                        MessageFormat.format("Client with ID={0} does not belong to SIP server with ID={1}", clientId, serverId))
                                .addConstraintViolation();
                    }
                } catch (AxisErrorException ex) {
                    // loadWithStationsById signals an unknown client with AxisErrorException
                    // rather than NoRecordException, hence the separate catch.
                    valid = false;
                    context.disableDefaultConstraintViolation();
                    context.buildConstraintViolationWithTemplate(
                                    MessageFormat.format("Sip client with ID={0} does not exist", clientId))
                            .addConstraintViolation();
                }
            } catch (NoRecordException ex) {
                valid = false;
                context.disableDefaultConstraintViolation();
                context.buildConstraintViolationWithTemplate(
                                MessageFormat.format("Sip server with ID={0} does not exist", serverId))
                        .addConstraintViolation();
            }
        }
        return valid;
    }
}
