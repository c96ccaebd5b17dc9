package com.dortedex.aam.admin.util;

import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.oauth2.core.DefaultOAuth2AuthenticatedPrincipal;
import org.springframework.security.oauth2.server.resource.authentication.BearerTokenAuthentication;

public class UserUtil {

    /**
     * A bearer-token authentication whose principal is a DefaultOAuth2AuthenticatedPrincipal, or a
     * digest (username and password) authentication, gives a name. A missing or different
     * authentication throws IllegalStateException.
     */
    public static String getCurrentUsername() {
        Authentication currentUser = SecurityContextHolder.getContext().getAuthentication();

        if (currentUser == null) {
            throw new IllegalStateException("Unable to get current user");
        }

        if (currentUser instanceof BearerTokenAuthentication bearerTokenAuthentication) {
            Object principal = bearerTokenAuthentication.getPrincipal();
            if (principal instanceof DefaultOAuth2AuthenticatedPrincipal defaultOAuth2AuthenticatedPrincipal) {
                return defaultOAuth2AuthenticatedPrincipal.getName();
            } else {
                throw new IllegalStateException("Invalid auth type");
            }

        } else if (currentUser instanceof UsernamePasswordAuthenticationToken) {
            // HTTP digest of the /api paths: the site API user
            return currentUser.getName();
        } else {
            throw new IllegalStateException("Unable to get current user");
        }
    }
}
