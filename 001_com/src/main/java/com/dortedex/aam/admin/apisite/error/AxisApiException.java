/*
 * Carries a site API error: an HTTP status for the response, plus the API's own numeric code and a
 * plain message for the client.
 */
package com.dortedex.aam.admin.apisite.error;

import org.springframework.http.HttpStatus;
import org.springframework.web.server.ResponseStatusException;

/**
 * Error of the site API: an HTTP status plus the API's own error code (e.g. -32600 invalid
 * request, -32603 not found, -32000 server error) and a message for the client.
 */
public class AxisApiException extends ResponseStatusException {

    /**
     * Separate from the HTTP status. For example, not found pairs 404 with -32603.
     */
    private final int code;

    public AxisApiException(HttpStatus status, int code, String message) {
        super(status, message);
        this.code = code;
    }

    public AxisApiException(HttpStatus status, int code, String message, Throwable cause) {
        super(status, message, cause);
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    /**
     * The message alone, without the status that ResponseStatusException puts in front.
     */
    @Override
    public String getMessage() {
        // getReason returns the message given to the constructor. Without this override, the
        // status text would be prepended to it.
        return getReason();
    }
}
