/*
 * Static helper that turns an error code and an application reason into a ready
 * AxisErrorException; the private constructor prevents instances.
 */
package com.dortedex.aam.admin.error;

import cz.nn.common.spring.web.error.AxisErrorException;
import cz.nn.common.spring.web.error.AxisErrorResponse;
import cz.nn.common.spring.web.error.ExceptionCodes;
import cz.nn.common.spring.web.error.ExceptionCodesUtils;

import org.springframework.http.HttpStatus;

/**
 * Builds errors that carry an application reason.
 */
public final class AppErrorUtil {

    private AppErrorUtil() {
    }

    /**
     * A 422 error with the code's message and one error entry on the field with the reason; the
     * caller throws it.
     */
    public static AxisErrorException reportException(String field, ExceptionCodes code, AppReasonType reason) {
        AxisErrorResponse response = ExceptionCodesUtils.prepareAxisErrorResponse(code, HttpStatus.UNPROCESSABLE_ENTITY.value());
        // The reason is written as its enum name, for example INVALID_LICENCE, next to the code's
        // message exactly as declared, with no arguments applied to its placeholders.
        response.getError().addDataFieldError(field, reason.name(), code.getMessage());
        return new AxisErrorException(response);
    }
}
