// Stand-in for the maker's absent common library, written from its callers in this project.
package cz.nn.common.spring.web.validation;

import cz.nn.common.spring.web.error.AxisErrorException;
import cz.nn.common.spring.web.error.AxisErrorResponse;
import cz.nn.common.spring.web.error.ReasonType;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.helpers.MessageFormatter;
import org.springframework.http.HttpStatus;

/**
 * Collects failed checks and throws them together; messages use "{}" placeholders.
 */
public class Validator {

    private final String contextName;
    private final List<String[]> failures = new ArrayList<>();

    public Validator(String contextName) {
        this.contextName = contextName;
    }

    /**
     * Records a failure of field when ok is false.
     */
    public Validator check(boolean ok, String field, String messagePattern, Object... args) {
        if (!ok) {
            failures.add(new String[] {field, MessageFormatter.arrayFormat(messagePattern, args).getMessage()});
        }
        return this;
    }

    /**
     * Throws {@link AxisErrorException} with the status and one INVALID_DATA error per failed
     * check; does nothing when every check passed.
     */
    public void throwExceptionIfFailed(HttpStatus status) {
        if (failures.isEmpty()) {
            return;
        }
        StringBuilder message = new StringBuilder(contextName).append(" failed:");
        for (String[] failure : failures) {
            message.append(' ').append(failure[1]);
        }
        AxisErrorResponse response = new AxisErrorResponse(message.toString(), status);
        for (String[] failure : failures) {
            response.getError().addDataFieldError(failure[0], ReasonType.INVALID_DATA.name(), failure[1]);
        }
        throw new AxisErrorException(response);
    }
}
