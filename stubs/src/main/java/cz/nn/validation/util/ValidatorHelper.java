// Stand-in for the maker's absent validation library, written from its callers in this project.
package cz.nn.validation.util;

import cz.nn.common.spring.web.error.AxisErrorException;
import cz.nn.common.spring.web.error.AxisErrorResponse;
import cz.nn.common.spring.web.error.GeneralExceptionCodes;
import cz.nn.common.spring.web.error.ReasonType;

import java.util.Set;

import javax.validation.ConstraintViolation;
import javax.validation.Validator;

import org.springframework.http.HttpStatus;

/**
 * Runs bean validation on an object outside of a request binding.
 */
public class ValidatorHelper<T> {

    private final Validator validator;

    public ValidatorHelper(Validator validator) {
        this.validator = validator;
    }

    /**
     * Throws {@link AxisErrorException} with status 422 and one INVALID_DATA error per violation.
     */
    public void validate(T object) {
        Set<ConstraintViolation<T>> violations = validator.validate(object);
        if (violations.isEmpty()) {
            return;
        }
        AxisErrorResponse response = new AxisErrorResponse(GeneralExceptionCodes.REQUEST_DATA_INVALID.getMessage(), HttpStatus.UNPROCESSABLE_ENTITY);
        response.getError().setMessageKey(GeneralExceptionCodes.REQUEST_DATA_INVALID.getKey());
        for (ConstraintViolation<T> violation : violations) {
            response.getError().addDataFieldError(violation.getPropertyPath().toString(), ReasonType.INVALID_DATA.name(), violation.getMessage());
        }
        throw new AxisErrorException(response);
    }
}
