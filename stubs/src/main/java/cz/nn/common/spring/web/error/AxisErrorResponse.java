// Stand-in for the maker's absent common library, written from its callers in this project.
package cz.nn.common.spring.web.error;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

import org.springframework.http.HttpStatus;

/**
 * Error body of the web API: {"error": {"code", "message", "messageKey", "messageParams",
 * "errors": [{"locationType", "location", "reason", "message"}]}}. The code is the HTTP status.
 */
@Getter
@Setter
@ToString
@NoArgsConstructor
public class AxisErrorResponse {

    private ErrorBody error;

    public AxisErrorResponse(String message, int httpStatus) {
        this.error = new ErrorBody();
        this.error.setCode(httpStatus);
        this.error.setMessage(message);
    }

    public AxisErrorResponse(String message, HttpStatus httpStatus) {
        this(message, httpStatus.value());
    }

    /**
     * The error itself.
     */
    @Getter
    @Setter
    @ToString
    @NoArgsConstructor
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public static class ErrorBody {
        private Integer code;
        private String message;
        private String messageKey;
        private List<String> messageParams;
        private List<ErrorItem> errors = new ArrayList<>();

        /**
         * Adds an error of one field of the request body; the field may be null for an error of
         * the whole object.
         */
        public void addDataFieldError(String field, String reason, String message) {
            errors.add(new ErrorItem("data", field, reason, message));
        }

        /**
         * Adds an error of one request parameter, e.g. ("FILE", "INVALID_LICENSE_KEY").
         */
        public void addParameterError(String name, String value) {
            errors.add(new ErrorItem("parameter", name, value, null));
        }
    }

    /**
     * One entry of the errors list.
     */
    @Getter
    @Setter
    @ToString
    @NoArgsConstructor
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public static class ErrorItem {
        private String locationType;
        private String location;
        private String reason;
        private String message;

        public ErrorItem(String locationType, String location, String reason, String message) {
            this.locationType = locationType;
            this.location = location;
            this.reason = reason;
            this.message = message;
        }
    }
}
