/*
 * Converts any throwable raised while a functional endpoint handles a request into a JSON body
 * with code, message and an empty errors list. The status defaults to 500 and the code to -32000.
 * A ResponseStatusException supplies its own status, and an AxisApiException supplies its own
 * message and code. A fresh UUID is built into the log text, and into the response message unless
 * an AxisApiException replaces it. The log entry always records the request method and URI.
 */
package com.dortedex.aam.admin.apisite.error;

import cz.nn.common.spring.web.error.ErrorResponse;
import cz.nn.common.spring.web.error.ExceptionMessage;
import cz.nn.common.spring.web.error.ResponseErrorCode;

import java.util.List;
import java.util.Map;
import java.util.UUID;

import lombok.extern.slf4j.Slf4j;

import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Component;
import org.springframework.web.server.ResponseStatusException;
import org.springframework.web.servlet.function.ServerRequest;
import org.springframework.web.servlet.function.ServerResponse;

@Component
@Slf4j
public class ExceptionHandler
{

    public ServerResponse handleException(Throwable throwable, ServerRequest request)
    {
        HttpStatus status = HttpStatus.INTERNAL_SERVER_ERROR;
        int code = -32000;
        // one id shared by the response and the log entry so both can be correlated
        String errorId = UUID.randomUUID().toString();
        String message = ExceptionMessage.getCombinedMessage(
                errorId
                , (Exception) throwable
        );

        // Takes the status from the exception's raw code, for example 404 resolves to NOT_FOUND.
        if (throwable instanceof ResponseStatusException)
        {
            status = HttpStatus.resolve(((ResponseStatusException) throwable).getRawStatusCode());
        }
        // This runs after the status branch, so it changes only the message and code, never the
        // status. The exception's own message replaces the text that held the error id.
        if (throwable instanceof AxisApiException ide)
        {
            message = throwable.getMessage();
            code = ide.getCode();
        }

        // Built again from the error id, so the log keeps the id even after an AxisApiException
        // has replaced the client message.
        ErrorResponse responseError = new ErrorResponse(
                ExceptionMessage.getCombinedMessage(
                        errorId
                        , (Exception) throwable
                ), ResponseErrorCode.ERROR
        );
        logRichError(throwable, responseError, request);

        /*
         * {
         *    "code": 400,
         *    "message": "error message",
         *    "errors": []
         * }
         */
        var error = Map.of(
                "code", code,
                "message", message,
                "errors", List.of()
        );
        return ServerResponse.status(status).body(error);
    }

    /**
     * Appends the request method and URI on their own indented lines, and passes the throwable so
     * that the logger writes its stack trace.
     */
    private static void logRichError(Throwable ex, ErrorResponse responseError, ServerRequest request)
    {
        String message = "" +
                "\n\tMethod: " + request.methodName() +
                "\n\tRequest URI: " + request.uri();

        log.error("Exception occured: " + message + "\t" + responseError, ex);
    }

}
