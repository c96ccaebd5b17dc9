// Stand-in for the maker's absent common library, written from its callers in this project.
package cz.nn.common.spring.web.error;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.ToString;

/**
 * A plain message with its kind; only logged.
 */
@Getter
@ToString
@AllArgsConstructor
public class ErrorResponse {
    private final String message;
    private final ResponseErrorCode code;
}
