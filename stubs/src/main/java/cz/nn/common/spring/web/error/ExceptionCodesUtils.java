// Stand-in for the maker's absent common library, written from its callers in this project.
package cz.nn.common.spring.web.error;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.openapitools.jackson.nullable.JsonNullable;

/**
 * Builds error bodies from error codes.
 */
public final class ExceptionCodesUtils {

    private ExceptionCodesUtils() {
    }

    /**
     * Message = the code's template filled with the arguments (as text, so numbers are not
     * grouped), messageKey = the code's key, messageParams = the arguments as text, code = the
     * HTTP status. Optional and JsonNullable arguments are unwrapped.
     */
    public static AxisErrorResponse prepareAxisErrorResponse(ExceptionCodes code, int httpStatus, Object... args) {
        List<String> params = new ArrayList<>();
        if (args != null) {
            for (Object arg : args) {
                params.add(String.valueOf(unwrap(arg)));
            }
        }
        String message = MessageFormat.format(code.getMessage(), params.toArray());
        AxisErrorResponse response = new AxisErrorResponse(message, httpStatus);
        response.getError().setMessageKey(code.getKey());
        response.getError().setMessageParams(params);
        return response;
    }

    private static Object unwrap(Object arg) {
        if (arg instanceof Optional<?> optional) {
            return optional.orElse(null);
        }
        if (arg instanceof JsonNullable<?> nullable) {
            return nullable.isPresent() ? nullable.get() : null;
        }
        return arg;
    }
}
