// Stand-in for the maker's absent common library, written from its callers in this project.
package cz.nn.common.spring.web.error;

import java.util.Collection;

import org.springframework.http.HttpStatus;

/**
 * Request checks; a failed check throws {@link AxisErrorException} with status 400 and one
 * INVALID_DATA error on the field.
 */
public final class Validate {

    private static final String PHONE_NUMBER_PATTERN = "\\+?[0-9]+";

    private Validate() {
    }

    /**
     * Fails on null; the value is not unwrapped, so an empty Optional passes.
     */
    public static void notNull(Object value, String fieldName) {
        if (value == null) {
            fail(fieldName, "must not be null");
        }
    }

    /**
     * Fails on null or "".
     */
    public static void notEmpty(String value, String fieldName) {
        if (value == null || value.isEmpty()) {
            fail(fieldName, "must not be empty");
        }
    }

    public static void notEmptyList(Collection<?> value, String fieldName) {
        if (value == null || value.isEmpty()) {
            fail(fieldName, "must not be empty");
        }
    }

    /**
     * Digits with an optional leading '+'; null fails too.
     */
    public static void mustBePhoneNumber(String value, String fieldName) {
        if (value == null || !value.matches(PHONE_NUMBER_PATTERN)) {
            fail(fieldName, "must be a phone number");
        }
    }

    private static void fail(String fieldName, String message) {
        AxisErrorResponse response = new AxisErrorResponse(
                GeneralExceptionCodes.REQUEST_DATA_INVALID.getMessage() + " [" + fieldName + "] " + message, HttpStatus.BAD_REQUEST);
        response.getError().setMessageKey(GeneralExceptionCodes.REQUEST_DATA_INVALID.getKey());
        response.getError().addDataFieldError(fieldName, ReasonType.INVALID_DATA.name(), message);
        throw new AxisErrorException(response);
    }
}
