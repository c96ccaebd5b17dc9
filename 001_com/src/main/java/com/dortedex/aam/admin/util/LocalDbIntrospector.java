/*
 * Serves as the resource server's OpaqueTokenIntrospector. Each call first looks the token up
 * through JdbcTokenStoreFork, then returns the principal from SimpleOAuthTokenCache or builds it
 * from the user loaded by AamUserServiceImpl. The database check runs before the cache on every
 * call, so a cached principal is never returned for a token whose row is gone or expired, and such
 * a token is evicted. Only a fresh build writes to the cache.
 */
package com.dortedex.aam.admin.util;

import com.dortedex.aam.admin.service.AamUserServiceImpl;

import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.userdetails.UserDetails;
import org.springframework.security.core.userdetails.UsernameNotFoundException;
import org.springframework.security.oauth2.core.DefaultOAuth2AuthenticatedPrincipal;
import org.springframework.security.oauth2.core.OAuth2AuthenticatedPrincipal;
import org.springframework.security.oauth2.server.resource.introspection.BadOpaqueTokenException;
import org.springframework.security.oauth2.server.resource.introspection.OpaqueTokenIntrospector;
import org.springframework.stereotype.Component;

/**
 * Checks opaque access tokens against the token store in the database. A token is active while its
 * row exists and has not expired, so a token revoked at the identity server or removed at logout
 * fails at once. The principal (the user with the authorities of its roles) is cached per token.
 */
@Component
public class LocalDbIntrospector implements OpaqueTokenIntrospector {

    private final JdbcTokenStoreFork jdbcTokenStoreFork;
    private final SimpleOAuthTokenCache tokenCache;
    private final AamUserServiceImpl aamUserService;

    public LocalDbIntrospector(JdbcTokenStoreFork jdbcTokenStoreFork, SimpleOAuthTokenCache tokenCache,
                               AamUserServiceImpl aamUserService) {
        this.jdbcTokenStoreFork = jdbcTokenStoreFork;
        this.tokenCache = tokenCache;
        this.aamUserService = aamUserService;
    }

    /**
     * A {@link DefaultOAuth2AuthenticatedPrincipal} named by the user's login, with the attributes
     * sub, client_id (when known), iat and exp.
     *
     * @throws BadOpaqueTokenException for an unknown, expired or revoked token, or a user that is
     *                                 gone or disabled
     */
    @Override
    public OAuth2AuthenticatedPrincipal introspect(String token) {
        JdbcTokenStoreFork.StoredAccessToken storedToken = jdbcTokenStoreFork.readAccessToken(token);
        // isAfter is strict, so a token whose expiry equals the current instant already counts as
        // inactive.
        if (storedToken == null || !storedToken.getExpiresAt().isAfter(Instant.now())) {
            // Drops any principal cached while the token was still valid, so the cache keeps no
            // entries for dead tokens.
            tokenCache.remove(token);
            throw new BadOpaqueTokenException("Provided token isn't active");
        }
        // The cache is read only after the row check, so it saves the user lookup but never the
        // database query.
        OAuth2AuthenticatedPrincipal cached = tokenCache.get(token);
        if (cached != null) {
            return cached;
        }

        UserDetails user;
        try {
            // The failures below throw without caching anything, so the next call with the same
            // token loads the user again.
            user = aamUserService.loadUserByUsername(storedToken.getUserName());
        } catch (UsernameNotFoundException e) {
            throw new BadOpaqueTokenException("User of the token not found");
        }
        // A disabled user is rejected even while the token row is still active.
        if (!user.isEnabled()) {
            throw new BadOpaqueTokenException("User of the token is disabled");
        }
        Map<String, Object> attributes = new HashMap<>();
        attributes.put("sub", user.getUsername());
        if (storedToken.getClientId() != null) {
            attributes.put("client_id", storedToken.getClientId());
        }
        // iat and exp hold the Instant values read from the token row.
        attributes.put("iat", storedToken.getIssuedAt());
        attributes.put("exp", storedToken.getExpiresAt());
        OAuth2AuthenticatedPrincipal principal = new DefaultOAuth2AuthenticatedPrincipal(user.getUsername(), attributes,
                new ArrayList<GrantedAuthority>(user.getAuthorities()));
        tokenCache.put(token, principal);
        return principal;
    }
}
