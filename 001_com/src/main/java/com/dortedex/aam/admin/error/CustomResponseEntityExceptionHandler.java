/*
 * Turns exceptions thrown by the web controllers into AxisErrorResponse bodies with a matching
 * HTTP status. Each handler builds a response, logs it together with the request method and URI
 * through logRichError, then returns it. The RuntimeException handler catches whatever the more
 * specific handlers do not match: it passes AxisErrorException through, then asks the Postgres
 * decider, and otherwise falls back to a generic error. Validation failures from bean validation
 * and from @Valid arguments share one response shape with one data-field error per violation.
 */
package com.dortedex.aam.admin.error;

import cz.nn.common.spring.web.error.AxisErrorException;
import cz.nn.common.spring.web.error.AxisErrorResponse;
import cz.nn.common.spring.web.error.ExceptionCodesUtils;
import cz.nn.common.spring.web.error.ExceptionMessage;
import cz.nn.common.spring.web.error.GeneralExceptionCodes;
import cz.nn.common.spring.web.error.ReasonType;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import javax.persistence.EntityNotFoundException;
import javax.servlet.http.HttpServletRequest;
import javax.validation.ConstraintViolation;
import javax.validation.ConstraintViolationException;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.TypeMismatchException;
import org.springframework.dao.DataIntegrityViolationException;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.validation.BindingResult;
import org.springframework.validation.FieldError;
import org.springframework.validation.ObjectError;
import org.springframework.web.bind.MethodArgumentNotValidException;
import org.springframework.web.bind.annotation.ControllerAdvice;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.context.request.ServletWebRequest;
import org.springframework.web.context.request.WebRequest;
import org.springframework.web.multipart.MaxUploadSizeExceededException;
import org.springframework.web.server.ResponseStatusException;
import org.springframework.web.servlet.mvc.method.annotation.ResponseEntityExceptionHandler;

@ControllerAdvice
public class CustomResponseEntityExceptionHandler extends ResponseEntityExceptionHandler {
    
    private static final Logger LOGGER = LoggerFactory.getLogger(CustomResponseEntityExceptionHandler.class);
    /**
     * The decider is created here rather than injected, and is consulted only by the
     * RuntimeException handler.
     */
    private final PostgresAxisEntityDecider2 responseEntityDecider = new PostgresAxisEntityDecider2();
    
    /**
     * A missing entity is reported as 410 GONE, not 404.
     */
    @ExceptionHandler(EntityNotFoundException.class)
    protected ResponseEntity<AxisErrorResponse> handleEntityNotFoundException(EntityNotFoundException ex, WebRequest request) {
        var message = ExceptionMessage.getCombinedMessage("Not found entity with given id", ex);
        var responseError = new AxisErrorResponse(message, HttpStatus.GONE.value());
        logRichError(ex, responseError, request);
        return new ResponseEntity<>(responseError, HttpStatus.GONE);
    }
    
    /**
     * Database constraint failures (duplicate key, null in a mandatory column, bad foreign key)
     * are all reported as 409 CONFLICT with one combined message.
     */
    @ExceptionHandler(DataIntegrityViolationException.class)
    protected ResponseEntity<AxisErrorResponse> handleDataIntegrityViolationException(DataIntegrityViolationException ex, WebRequest request) {
        var message = ExceptionMessage.getCombinedMessage("Data with given identifier already exist or trying to insert null value into mandatory column or used nonexisting association id", ex);
        var responseError = new AxisErrorResponse(message, HttpStatus.CONFLICT.value());
        logRichError(ex, responseError, request);
        return new ResponseEntity<>(responseError, HttpStatus.CONFLICT);
    }
    
    @ExceptionHandler(ResponseStatusException.class)
	protected ResponseEntity<AxisErrorResponse> handleResponseStatusException(ResponseStatusException ex, WebRequest request) {
        // The message prefix is a fresh random UUID, so each such response carries a distinct
        // identifier; the status is taken from the exception itself.
        var message = ExceptionMessage.getCombinedMessage(UUID.randomUUID().toString(), ex);
        var responseError = new AxisErrorResponse(message, ex.getStatus().value());
        logRichError(ex, responseError, request);
		return new ResponseEntity<>(responseError, ex.getStatus());
    }

    /**
     * Called when an uploaded file exceeds the allowed size.
     */
    @ExceptionHandler(MaxUploadSizeExceededException.class)
	protected ResponseEntity<AxisErrorResponse> handleMaxUploadException(MaxUploadSizeExceededException ex, WebRequest request) {
        // Oversized uploads are answered with 400 BAD_REQUEST, again prefixed with a random UUID.
        var message = ExceptionMessage.getCombinedMessage(UUID.randomUUID().toString(), ex);
        var responseError = new AxisErrorResponse(message, HttpStatus.BAD_REQUEST.value());
        logRichError(ex, responseError, request);
		return new ResponseEntity<>(responseError, HttpStatus.BAD_REQUEST);
    }

    @Override
    protected ResponseEntity<Object> handleTypeMismatch(TypeMismatchException ex, HttpHeaders headers, HttpStatus status, WebRequest request) {
        // The detailed mismatch text goes only to the log; the client body built below always
        // carries the fixed "Illegal input paramater" text.
        var responseError = new AxisErrorResponse(ex.getMessage() != null ? ex.getMessage() : "Illegal input paramater", status);
        logRichError(ex, responseError, request);
        return new ResponseEntity<>(new AxisErrorResponse("Illegal input paramater", status), status);
    }

    /**
     * Spring picks the most specific matching handler, so this method receives only runtime
     * exceptions not matched by the handlers above.
     */
    @ExceptionHandler(RuntimeException.class)
    protected ResponseEntity<AxisErrorResponse> handleException(RuntimeException ex, WebRequest request) {
        if (ex instanceof AxisErrorException axisErrorException) {
            // The HTTP status is read back from the numeric code inside the prepared response, and
            // that response is returned unchanged without logging.
            HttpStatus httpStatus = HttpStatus.valueOf((int) ((AxisErrorException) ex).getAxisErrorResponse().getError().getCode());
            return new ResponseEntity<>(axisErrorException.getAxisErrorResponse(), httpStatus);
        }

        // A null result means the decider did not map this exception, so control falls through to
        // the generic handling below.
        ResponseEntity<AxisErrorResponse> decide = responseEntityDecider.decide(ex);
        if (decide != null) {
            LOGGER.error("Exception occured", ex);
            return decide;
        }
        var message = ExceptionMessage.getCombinedMessage("Unknown exception occured. ", ex);
        var status = HttpStatus.SERVICE_UNAVAILABLE;
        // Walks the cause chain to its last link, stopping on a null cause or a cause that points
        // to itself. For example, a RuntimeException wrapping an IllegalStateException wrapping an
        // IllegalArgumentException ends on the IllegalArgumentException and yields 400.
        Throwable rootCause = ex;
        while (rootCause.getCause() != null && rootCause.getCause() != rootCause) {
            rootCause = rootCause.getCause();
        }
        if (rootCause instanceof IllegalArgumentException) {
            status = HttpStatus.BAD_REQUEST;
        }
        var responseError = new AxisErrorResponse(message, status);
        logRichError(ex, responseError, request);
        // The detailed message is only logged; the client receives the generic UNKNOWN_EXCEPTION
        // code with the chosen status, 503 or 400.
        return new ResponseEntity<>(ExceptionCodesUtils.prepareAxisErrorResponse(ServerExceptionCodes.UNKNOWN_EXCEPTION, status.value()), status);
    }

    @ExceptionHandler(value = { ConstraintViolationException.class })
    public ResponseEntity<Object> handleConstraintViolation(ConstraintViolationException ex, WebRequest request){
    	AxisErrorResponse responseError = prepareValidationErrorResponse(ex);
        logRichError(ex, responseError, request);
		// The status comes from the error code, which is 400 unless a violation message carried an
		// httpErrorStatus marker.
		return new ResponseEntity<>(responseError,  HttpStatus.valueOf(responseError.getError().getCode()));
    }

    @Override
    protected ResponseEntity<Object> handleMethodArgumentNotValid(MethodArgumentNotValidException exception, HttpHeaders headers, HttpStatus status, WebRequest request) {
        var responseError = prepareValidationErrorResponse(exception);
        logRichError(exception, responseError, request);
        return new ResponseEntity<>(responseError, HttpStatus.BAD_REQUEST);
    }

    /**
     * Builds a REQUEST_DATA_INVALID response with one data-field error per binding error, and
     * collects the non-null rejected values as message parameters.
     */
    private AxisErrorResponse prepareValidationErrorResponse(MethodArgumentNotValidException exception) {
        var responseError = new AxisErrorResponse(GeneralExceptionCodes.REQUEST_DATA_INVALID.getMessage(), HttpStatus.BAD_REQUEST);
        responseError.getError().setMessageKey(GeneralExceptionCodes.REQUEST_DATA_INVALID.getKey());
        BindingResult bindingResult = exception.getBindingResult();
        List<String> outerMsgParams = new ArrayList<>();
        bindingResult.getAllErrors().forEach(error -> {
            // FieldError is a subclass of ObjectError, so it must be tested first; only global
            // object errors reach the second branch and get a null field name.
            if (error instanceof FieldError) {
                // A null rejected value is left out of the message parameters, but its field error
                // is still recorded.
                if (((FieldError) error).getRejectedValue() != null) {
                    outerMsgParams.add(((FieldError) error).getRejectedValue().toString());
                }
                responseError.getError().addDataFieldError(((FieldError) error).getField(), ReasonType.INVALID_DATA.name(), error.getDefaultMessage());
            } else if (error instanceof ObjectError) {
                responseError.getError().addDataFieldError(null, ReasonType.INVALID_DATA.name(), error.getDefaultMessage());
            }
        });
        responseError.getError().setMessageParams(outerMsgParams);
        return responseError;
    }
    
    /**
     * Same response shape as for binding errors, but keyed by each violation's property path.
     */
    private AxisErrorResponse prepareValidationErrorResponse(ConstraintViolationException exception) {
        var responseError = new AxisErrorResponse(GeneralExceptionCodes.REQUEST_DATA_INVALID.getMessage(), HttpStatus.BAD_REQUEST);
        responseError.getError().setMessageKey(GeneralExceptionCodes.REQUEST_DATA_INVALID.getKey());
        Set<ConstraintViolation<?>> constraintViolations = exception.getConstraintViolations();
        List<String> outerMsgParams = new ArrayList<>();
        constraintViolations.forEach(error -> {
            if (error.getInvalidValue() != null) {
                outerMsgParams.add(error.getInvalidValue().toString());
            }
        	responseError.getError().addDataFieldError(error.getPropertyPath().toString(), ReasonType.INVALID_DATA.name(), error.getMessage());
                // A violation message may override the response code. For example,
                // "<httpErrorStatus=409> taken" gives substring "409", so the code becomes 409.
                // When several violations carry the marker, the one iterated last wins.
                if(error.getMessage().startsWith("<httpErrorStatus=")){
                     Integer errorCode = Integer.valueOf(StringUtils.substringBetween(error.getMessage(), "<httpErrorStatus=", ">"));
                     responseError.getError().setCode(errorCode);
                }
        });
        responseError.getError().setMessageParams(outerMsgParams);
        return responseError;
    }

    /**
     * Adds method and URI lines only for servlet-backed requests that have an underlying
     * HttpServletRequest; otherwise the log holds just the response and stack trace.
     */
    private static void logRichError(Exception ex, AxisErrorResponse responseError, WebRequest request) {
        String message = "\n";
        if(request instanceof ServletWebRequest servletWebRequest){
            HttpServletRequest httpServletRequest = servletWebRequest.getRequest();
            if(httpServletRequest != null){
                message += "\tMethod: ";
                message += httpServletRequest.getMethod();
                message += "\n";
                message += "\tRequest URI: ";
                message += httpServletRequest.getRequestURI();
                message += "\n";
            }
        }
        LOGGER.error("Exception occured: " + message + "\t" + responseError, ex);
    }
    
}
