// Stand-in for the maker's absent common library, written from its callers in this project.
package cz.nn.common.spring.web.validation;

import cz.nn.common.spring.web.error.AxisErrorException;
import cz.nn.common.spring.web.error.AxisErrorResponse;
import cz.nn.common.spring.web.error.ReasonType;

import org.slf4j.helpers.MessageFormatter;
import org.springframework.http.HttpStatus;

/**
 * State checks; a failure throws {@link AxisErrorException} with status 409.
 */
public final class Verify {

    private Verify() {
    }

    /**
     * Throws 409 CONFLICT with the formatted message ("{}" placeholders) when ok is false.
     */
    public static void noConflict(boolean ok, String messagePattern, Object... args) {
        if (!ok) {
            String message = MessageFormatter.arrayFormat(messagePattern, args).getMessage();
            AxisErrorResponse response = new AxisErrorResponse(message, HttpStatus.CONFLICT);
            response.getError().addDataFieldError(null, ReasonType.CONFLICT.name(), message);
            throw new AxisErrorException(response);
        }
    }
}
