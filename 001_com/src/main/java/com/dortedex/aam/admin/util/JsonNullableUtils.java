/*
 * Unwraps a JsonNullable into a plain value, so callers treat an absent field and an explicit null
 * alike.
 */
package com.dortedex.aam.admin.util;

import org.openapitools.jackson.nullable.JsonNullable;

/**
 * Helpers for {@link JsonNullable} fields of request bodies.
 */
public final class JsonNullableUtils {

    private JsonNullableUtils() {
    }

    /**
     * The value, or null when it is undefined (absent from the request) or null.
     */
    public static <T> T valueOrNull(JsonNullable<T> jsonNullable) {
        // The null check also covers a field never given a JsonNullable at all.
        return jsonNullable != null && jsonNullable.isPresent() ? jsonNullable.get() : null;
    }
}
