/*
 * Reads the server clock as a local date and time with no zone, and wraps it in the JSON type the
 * API returns, a new object on each call.
 */
package com.dortedex.aam.admin.util;

import com.dortedex.aam.admin.api.json.LocalDateTimeJson;

import java.time.LocalDateTime;

/**
 * Time of the server.
 */
public final class TimeUtil {

    private TimeUtil() {
    }

    /**
     * The current local date and time of the server.
     */
    public static LocalDateTimeJson getServerTime() {
        LocalDateTimeJson localDateTimeJson = new LocalDateTimeJson();
        localDateTimeJson.setLocalDateTime(LocalDateTime.now());
        return localDateTimeJson;
    }
}
