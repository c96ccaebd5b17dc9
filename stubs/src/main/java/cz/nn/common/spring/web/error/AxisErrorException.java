// Stand-in for the maker's absent common library, written from its callers in this project.
package cz.nn.common.spring.web.error;

import org.springframework.http.HttpStatus;

/**
 * Carries a ready error body; the handler answers with it and with its code as HTTP status.
 */
public class AxisErrorException extends RuntimeException {

    private final AxisErrorResponse axisErrorResponse;

    public AxisErrorException(AxisErrorResponse axisErrorResponse) {
        super(axisErrorResponse == null || axisErrorResponse.getError() == null ? null : axisErrorResponse.getError().getMessage());
        this.axisErrorResponse = axisErrorResponse;
    }

    public AxisErrorResponse getAxisErrorResponse() {
        return axisErrorResponse;
    }

    /**
     * Throws 400 with one INVALID_DATA error on the field. Declared with a return type so that
     * callers can write {@code throw reportInvalidValue(...)}; it never returns.
     */
    public static AxisErrorException reportInvalidValue(String field, String message) {
        AxisErrorResponse response = new AxisErrorResponse(
                "Invalid value of [" + field + "]: " + message, HttpStatus.BAD_REQUEST);
        response.getError().setMessageKey(GeneralExceptionCodes.REQUEST_DATA_INVALID.getKey());
        response.getError().addDataFieldError(field, ReasonType.INVALID_DATA.name(), message);
        throw new AxisErrorException(response);
    }

    /**
     * Throws 400 with one INVALID_DATA error; the argument is a field name or a whole message.
     */
    public static AxisErrorException reportInvalidValue(String fieldOrMessage) {
        AxisErrorResponse response = new AxisErrorResponse("Invalid value: " + fieldOrMessage, HttpStatus.BAD_REQUEST);
        response.getError().setMessageKey(GeneralExceptionCodes.REQUEST_DATA_INVALID.getKey());
        response.getError().addDataFieldError(null, ReasonType.INVALID_DATA.name(), fieldOrMessage);
        throw new AxisErrorException(response);
    }

    /**
     * Throws 409: the value of the field is already used.
     */
    public static AxisErrorException reportUnique(String field, Object value) {
        String message = "Value [" + value + "] of [" + field + "] is already used.";
        AxisErrorResponse response = new AxisErrorResponse(message, HttpStatus.CONFLICT);
        response.getError().addDataFieldError(field, ReasonType.NOT_UNIQUE.name(), message);
        throw new AxisErrorException(response);
    }
}
