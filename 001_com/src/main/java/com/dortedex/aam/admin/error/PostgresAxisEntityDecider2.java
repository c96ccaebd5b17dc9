/*
 * Walks the cause chain from the outer exception inward and returns the first matching response.
 * If a NoRecordException wraps an SQLException, the outer one decides, and the result is 404.
 */
package com.dortedex.aam.admin.error;

import cz.nn.common.spring.web.error.AxisErrorResponse;
import cz.nn.common.spring.web.error.ExceptionMessage;
import cz.nn.nnmapper.exception.NoRecordException;

import java.sql.SQLException;

import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;

/**
 * Picks a response for database failures found in the cause chain of an exception: a missing
 * row (NoRecordException) gives 404, a PostgreSQL integrity violation (SQLState class 23, e.g. a
 * duplicate key) gives 409. Anything else gives null.
 */
public class PostgresAxisEntityDecider2 {

    /**
     * An SQLState begins with a two-character class, so any state starting with 23, such as 23505,
     * counts.
     */
    private static final String INTEGRITY_VIOLATION_CLASS = "23";

    public ResponseEntity<AxisErrorResponse> decide(RuntimeException ex) {
        Throwable t = ex;
        while (t != null) {
            if (t instanceof NoRecordException) {
                // The message combines the fixed text with the outer exception ex, not with the
                // matched cause t.
                return response(ExceptionMessage.getCombinedMessage("Entity not found", ex), HttpStatus.NOT_FOUND);
            }
            // A null SQLState, or one from another class, does not match, and the walk moves on to
            // its cause.
            if (t instanceof SQLException sqlException && sqlException.getSQLState() != null
                    && sqlException.getSQLState().startsWith(INTEGRITY_VIOLATION_CLASS)) {
                // the statement and the failing row go only to the caller's log
                return response("Data violate an integrity constraint", HttpStatus.CONFLICT);
            }
            // stops on an exception that names itself as its cause
            t = t.getCause() == t ? null : t.getCause();
        }
        // Reached when the chain ends without a match; callers must handle the null result
        // themselves.
        return null;
    }

    /**
     * Puts the same status in the body and in the HTTP response.
     */
    private static ResponseEntity<AxisErrorResponse> response(String message, HttpStatus status) {
        return new ResponseEntity<>(new AxisErrorResponse(message, status), status);
    }
}
