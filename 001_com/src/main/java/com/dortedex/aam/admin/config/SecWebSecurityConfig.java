/*
 * Sets up Spring Security for the admin application. The listed paths skip the security filter
 * chain entirely. Authentication uses the user service with BCrypt plus an injected DAO provider,
 * and the resulting manager is exposed as a bean. Requests under /webapi are handled statelessly
 * as an OAuth2 resource server, checking opaque bearer tokens through LocalDbIntrospector and
 * requiring a role. A forwarded-header filter and a header-only bearer token resolver are also
 * registered.
 */
package com.dortedex.aam.admin.config;

import com.dortedex.aam.admin.service.AamUserServiceImpl;
import com.dortedex.aam.admin.util.LocalDbIntrospector;

import javax.servlet.DispatcherType;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.boot.web.servlet.FilterRegistrationBean;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.annotation.Order;
import org.springframework.security.authentication.AuthenticationManager;
import org.springframework.security.authentication.dao.DaoAuthenticationProvider;
import org.springframework.security.config.annotation.authentication.builders.AuthenticationManagerBuilder;
import org.springframework.security.config.annotation.method.configuration.EnableGlobalMethodSecurity;
import org.springframework.security.config.annotation.web.builders.HttpSecurity;
import org.springframework.security.config.annotation.web.builders.WebSecurity;
import org.springframework.security.config.annotation.web.configuration.EnableWebSecurity;
import org.springframework.security.config.annotation.web.configuration.WebSecurityConfigurerAdapter;
import org.springframework.security.config.http.SessionCreationPolicy;
import org.springframework.security.crypto.bcrypt.BCryptPasswordEncoder;
import org.springframework.security.oauth2.server.resource.web.BearerTokenResolver;
import org.springframework.security.oauth2.server.resource.web.DefaultBearerTokenResolver;
import org.springframework.web.filter.ForwardedHeaderFilter;

@EnableGlobalMethodSecurity(securedEnabled = true)
@Order(1)
@EnableWebSecurity
@Configuration
public class SecWebSecurityConfig extends WebSecurityConfigurerAdapter {


    /**
     * Injected by bean name, so it is the provider registered as "daoAuthenticationProvider".
     */
    @Autowired
    @Qualifier("daoAuthenticationProvider")
    private DaoAuthenticationProvider authenticationProvider;

    @Autowired
    @Qualifier("aamUserServiceImpl")
    private AamUserServiceImpl aamUserService;

    /**
     * Validates opaque bearer tokens for the resource-server chain below.
     */
    @Autowired
    private LocalDbIntrospector localDbIntrospector;

    @Autowired
    private BCryptPasswordEncoder bCryptPasswordEncoder;


    // Static resources and public endpoints are not secured
    @Override
    public void configure(WebSecurity webSec) throws Exception {
        String[] staticResources = {
                "/webapi/v1/report", "/webapi/v1/webusers/adminPasswordSet", "/webapi/v1/webusers/adminPasswordState", "/docs/**", "/*",
                "/device-management/**", "/music/**", "/sip-settings/**", "/announcements/**", "/advertisements/**",
                "/volume-control/**", "/login/change-password", "/js/**", "/images/**", "/webapi/v1/version",
                "/v3/api-docs*/**", "/swagger-ui.html", "/swagger-ui/**",
                "/api/docs/**", "/springwolf/**",
                "/content-management/**", "/volume-calibration/**", "/volumes/**", "/audio-system/**",
                "/paging-sources/**", "/system-settings/**"};

        webSec.ignoring().antMatchers(staticResources);
    }

    // use the password encoder
    @Override
    protected void configure(AuthenticationManagerBuilder auth) throws Exception {

        // authentication
        auth.userDetailsService(aamUserService).passwordEncoder(bCryptPasswordEncoder);

        // Added after the provider built from aamUserService; the authentication manager tries
        // each provider in turn until one succeeds.
        auth.authenticationProvider(authenticationProvider);

    }

    @Bean
    @Override
    public AuthenticationManager authenticationManagerBean() throws Exception {
        // Publishing the manager as a bean lets other components authenticate with the providers
        // configured above.
        return super.authenticationManagerBean();
    }

    /**
     * Register Forwarded Headers Filter
     *
     * @return {@link FilterRegistrationBean} of type {@link ForwardedHeaderFilter}
     */
    @Bean
    public FilterRegistrationBean<ForwardedHeaderFilter> forwardedHeaderFilter() {
        // Rebuilds scheme, host and port from Forwarded or X-Forwarded-* headers, so generated
        // URLs and redirects use the client-facing address.
        ForwardedHeaderFilter filter = new ForwardedHeaderFilter();
        FilterRegistrationBean<ForwardedHeaderFilter> registration = new FilterRegistrationBean<>(filter);
        // Applies on the initial request, async and error dispatches, not on forwards.
        registration.setDispatcherTypes(DispatcherType.REQUEST, DispatcherType.ASYNC, DispatcherType.ERROR);
        //Ordered ahead of the filters registered by security
        registration.setOrder(-199);
        return registration;
    }

    /**
     * Only requests under /webapi/ are handled by this chain. There is no session, CSRF token or
     * login form; each request must carry its own bearer token. With anonymous access disabled, a
     * missing or invalid token cannot pass the role check. hasRole("AAM_WEB_API") checks for the
     * authority "ROLE_AAM_WEB_API".
     */
    @Override
    protected void configure(HttpSecurity http) throws Exception {

        // http requests matchers and authentication
        http.sessionManagement().sessionCreationPolicy(SessionCreationPolicy.STATELESS).and()
                .csrf().disable()
                .formLogin().disable()
                .anonymous().disable()
                .requestMatchers().antMatchers("/webapi/**").and()
                .authorizeRequests(authz ->
                        authz.antMatchers("/webapi/**")
                                .hasRole("AAM_WEB_API")
                                .antMatchers("/api/**")
                                .hasRole("AAM_MUTE_API")
                                .antMatchers("/vapix/**")
                                .hasRole("AAM_MUTE_API")
                ).oauth2ResourceServer(oauth2 -> oauth2
                        .opaqueToken()
                        .introspector(localDbIntrospector)
                )
                .sessionManagement()
                .sessionCreationPolicy(SessionCreationPolicy.STATELESS);


    }

    /**
     * Tokens are read only from the Authorization header. An access_token query parameter is
     * refused, which keeps tokens out of URLs and logs.
     */
    @Bean
    public BearerTokenResolver getBearerTokenResolver() {
        DefaultBearerTokenResolver defaultBearerTokenResolver = new DefaultBearerTokenResolver();
        defaultBearerTokenResolver.setAllowUriQueryParameter(false);
        return defaultBearerTokenResolver;
    }
}
