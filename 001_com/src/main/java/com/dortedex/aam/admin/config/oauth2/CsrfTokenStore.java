/*
 * In-memory map from access token to CSRF token. It is a concurrent map, so sign-in and logout
 * threads can write to it at once. Storing again for the same access token replaces the earlier
 * CSRF token. The contents are lost on restart.
 */
package com.dortedex.aam.admin.config.oauth2;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.stereotype.Component;

/**
 * CSRF tokens handed out at sign-in, kept in memory by the access token they were issued with.
 */
@Component
public class CsrfTokenStore {

    private final Map<String, String> csrfTokens = new ConcurrentHashMap<>();

    public void storeToken(String accessToken, String csrfToken) {
        csrfTokens.put(accessToken, csrfToken);
    }

    public void invalidateCsrfToken(String accessToken) {
        // Removing an access token that is not in the map does nothing.
        csrfTokens.remove(accessToken);
    }
}
