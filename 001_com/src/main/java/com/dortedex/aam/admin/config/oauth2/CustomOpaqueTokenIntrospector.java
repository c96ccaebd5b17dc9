/*
 * Adapter that gives Spring Security's opaque-token resource server an OpaqueTokenIntrospector
 * bean. Each bearer token of a request is handed unchanged to LocalDbIntrospector. Whatever
 * principal it returns, or exception it throws, goes straight back to Spring.
 */
package com.dortedex.aam.admin.config.oauth2;

import com.dortedex.aam.admin.util.LocalDbIntrospector;

import org.springframework.security.oauth2.core.OAuth2AuthenticatedPrincipal;
import org.springframework.security.oauth2.server.resource.introspection.OpaqueTokenIntrospector;
import org.springframework.stereotype.Component;

/**
 * Resolves an access token issued at sign-in to its user. The identity server keeps its tokens in
 * the database, so this is the check of {@link LocalDbIntrospector}.
 */
@Component
public class CustomOpaqueTokenIntrospector implements OpaqueTokenIntrospector {

    private final LocalDbIntrospector localDbIntrospector;

    public CustomOpaqueTokenIntrospector(LocalDbIntrospector localDbIntrospector) {
        this.localDbIntrospector = localDbIntrospector;
    }

    @Override
    public OAuth2AuthenticatedPrincipal introspect(String token) {
        return localDbIntrospector.introspect(token);
    }
}
