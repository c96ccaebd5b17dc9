/*
 * Spring configuration that builds two password encoders and two DAO authentication providers. Web
 * users are checked with bcrypt and API users with a digest hash, and each provider is bound to
 * its user service by qualifier. It also implements logoutCurrentUser from SecurityServiceConfig.
 * That method reads the signed-in Authentication and deletes tokens from both the JDBC token store
 * and the in-memory token cache, so neither of them still holds a removed token. The two stores
 * are injected once and used only by the logout.
 */
package com.dortedex.aam.admin.config;

import com.dortedex.aam.admin.util.JdbcTokenStoreFork;
import com.dortedex.aam.admin.util.SimpleOAuthTokenCache;

import cz.nn.common.spring.web.security.DigestHashPasswordEncoder;
import cz.nn.common.spring.web.security.SecurityServiceConfig;
import cz.nn.common.spring.web.security.service.WebUserService;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.security.authentication.dao.DaoAuthenticationProvider;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.crypto.bcrypt.BCryptPasswordEncoder;
import org.springframework.security.oauth2.server.resource.authentication.BearerTokenAuthentication;

/**
 * Password encoders and authentication providers of the two sign-in paths, and logout of the
 * current user.
 */
@Configuration
public class SecurityServiceConfigImpl implements SecurityServiceConfig {

    /**
     * Login of the administrator account that exists from the start.
     */
    public static final String ADMIN_USER_NAME = "admin";

    private final JdbcTokenStoreFork jdbcTokenStoreFork;
    private final SimpleOAuthTokenCache tokenCache;

    public SecurityServiceConfigImpl(JdbcTokenStoreFork jdbcTokenStoreFork, SimpleOAuthTokenCache tokenCache) {
        this.jdbcTokenStoreFork = jdbcTokenStoreFork;
        this.tokenCache = tokenCache;
    }

    /**
     * Each encoder is a bean of its own type, so the providers below receive it by type, not by
     * qualifier.
     */
    @Bean
    public BCryptPasswordEncoder bCryptPasswordEncoder() {
        return new BCryptPasswordEncoder();
    }

    @Bean
    public DigestHashPasswordEncoder digestHashPasswordEncoder() {
        return new DigestHashPasswordEncoder();
    }

    /**
     * Web users checked against their bcrypt hash.
     */
    @Bean
    public DaoAuthenticationProvider daoAuthenticationProvider(@Qualifier("webUserServiceImpl") WebUserService webUserService,
                                                               BCryptPasswordEncoder bCryptPasswordEncoder) {
        // There are two beans of type DaoAuthenticationProvider, so an injection point asking for
        // a single one must pick it by name. The qualifier chooses which WebUserService
        // implementation feeds this provider.
        DaoAuthenticationProvider provider = new DaoAuthenticationProvider();
        provider.setUserDetailsService(webUserService);
        provider.setPasswordEncoder(bCryptPasswordEncoder);
        return provider;
    }

    /**
     * API users checked against their digest hash.
     */
    @Bean
    public DaoAuthenticationProvider digestDaoAuthenticationProvider(@Qualifier("apiUserServiceImpl") WebUserService apiUserService,
                                                                     DigestHashPasswordEncoder digestHashPasswordEncoder) {
        // Same setup as the bcrypt provider, but with the API user service and the digest encoder;
        // a password hashed by one encoder does not match under the other.
        DaoAuthenticationProvider provider = new DaoAuthenticationProvider();
        provider.setUserDetailsService(apiUserService);
        provider.setPasswordEncoder(digestHashPasswordEncoder);
        return provider;
    }

    /**
     * Removes the token of the current request and every other token of its user.
     */
    @Override
    public void logoutCurrentUser() {
        Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
        // No signed-in user in this thread, so there is nothing to remove.
        if (authentication == null) {
            return;
        }
        // Only bearer-token requests carry a token value. For other authentication types, only the
        // per-user removal below runs.
        if (authentication instanceof BearerTokenAuthentication bearerTokenAuthentication) {
            String tokenValue = bearerTokenAuthentication.getToken().getTokenValue();
            // The token is removed from the database store first and then from the cache, so both
            // forget it.
            jdbcTokenStoreFork.removeAccessToken(tokenValue);
            tokenCache.remove(tokenValue);
        }
        // Runs for every authenticated caller, bearer or not, and removes all tokens stored under
        // the user name from both the store and the cache.
        jdbcTokenStoreFork.removeUsersToken(authentication.getName());
        tokenCache.removeUser(authentication.getName());
    }
}
