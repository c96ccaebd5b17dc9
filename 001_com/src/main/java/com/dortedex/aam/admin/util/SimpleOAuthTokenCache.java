/*
 * Maps each access token string to the principal it was resolved to, so a later request with the
 * same token can skip resolving it again. Callers look up with get, store with put, and drop
 * entries with remove or removeUser on logout; the single concurrent map is shared by all
 * requests.
 */
package com.dortedex.aam.admin.util;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.security.oauth2.core.OAuth2AuthenticatedPrincipal;
import org.springframework.stereotype.Component;

/**
 * In-memory cache of introspected access tokens: token value to the principal it stands for.
 * Entries are dropped on logout, per token or for all tokens of a user.
 */
@Component
public class SimpleOAuthTokenCache {
    /**
     * ConcurrentHashMap rejects null keys and values, so get or put with a null token throws,
     * while remove guards against that case.
     */
    private final Map<String, OAuth2AuthenticatedPrincipal> principals = new ConcurrentHashMap<>();

    /**
     * The cached principal of the token, or null.
     */
    public OAuth2AuthenticatedPrincipal get(String token) {
        return principals.get(token);
    }

    public void put(String token, OAuth2AuthenticatedPrincipal principal) {
        principals.put(token, principal);
    }

    public void remove(String token) {
        if (token != null) {
            principals.remove(token);
        }
    }

    /**
     * Drops every token whose principal has the user name.
     */
    public void removeUser(String username) {
        // Removing through the values view deletes the whole entries from the map; a null username
        // matches no principal, and all tokens of the user go at once.
        principals.values().removeIf(principal -> principal.getName() != null && principal.getName().equals(username));
    }
}
