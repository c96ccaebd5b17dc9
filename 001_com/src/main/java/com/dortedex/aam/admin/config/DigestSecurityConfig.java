package com.dortedex.aam.admin.config;

import com.dortedex.aam.admin.util.DigestTokenIntrospector;

import cz.nn.common.spring.web.security.DigestHashPasswordEncoder;
import cz.nn.common.spring.web.security.service.WebUserService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.annotation.Order;
import org.springframework.security.authentication.dao.DaoAuthenticationProvider;
import org.springframework.security.config.annotation.authentication.builders.AuthenticationManagerBuilder;
import org.springframework.security.config.annotation.web.builders.HttpSecurity;
import org.springframework.security.config.annotation.web.builders.WebSecurity;
import org.springframework.security.config.annotation.web.configuration.WebSecurityConfigurerAdapter;
import org.springframework.security.config.http.SessionCreationPolicy;
import org.springframework.security.web.authentication.www.DigestAuthenticationEntryPoint;
import org.springframework.security.web.authentication.www.DigestAuthenticationFilter;

@Configuration
@Order(2)
public class DigestSecurityConfig extends WebSecurityConfigurerAdapter {
    @Autowired
    @Qualifier("digestDaoAuthenticationProvider")
    private DaoAuthenticationProvider authenticationProvider;
    @Autowired
    @Qualifier("apiUserServiceImpl")
    private WebUserService webUserService;
    @Autowired
    private DigestHashPasswordEncoder digestHashPasswordEncoder;

    @Override
    protected void configure(AuthenticationManagerBuilder auth) throws Exception {
        // Registers both the user-details service with the digest encoder and the named provider;
        // userDetailsServiceBean() exposes this same service to the Digest filter.
        auth.userDetailsService(webUserService).passwordEncoder(digestHashPasswordEncoder);
        auth.authenticationProvider(authenticationProvider);
    }

    @Override
    public void configure(WebSecurity web) throws Exception {
        web.ignoring()
                .antMatchers("/webapi/v1/report",
                        "/webapi/v1/webusers/adminPasswordSet",
                        "/webapi/v1/webusers/adminPasswordState",
                        "/docs/**",
                        "/*",
                        "/device-management/**","/music/**","/sip-settings/**",
                        "/announcements/**","/advertisements/**","/volume-control/**",
                        "/login/change-password",
                        "/js/**", "/images/**","/webapi/v1/version",
                        "/v3/api-docs*/**","/swagger-ui.html","/swagger-ui/**","/api/docs/**",
                        "/springwolf/**","/content-management/**","/volume-calibration/**",
                        "/volumes/**","/audio-system/**","/paging-sources/**",
                        "/system-settings/**"
                );
    }

    @Override
    protected void configure(HttpSecurity http) throws Exception {
        http.sessionManagement()
                .sessionCreationPolicy(SessionCreationPolicy.STATELESS)
                .and()
                .csrf().disable()
                .requestMatchers()
                .antMatchers("/vapix/**", "/api/**")
                .and()
                .authorizeRequests(
                        registry -> {
                            registry
                                    .antMatchers("/api/**")
                                    .hasAuthority("AAM_MUTE_API");
                            registry
                                    .antMatchers("/vapix/**")
                                    .hasAuthority("AAM_MUTE_API");
                        })
                .addFilter(getDigestAuthFilter())
                .exceptionHandling()
                .authenticationEntryPoint(getDigestEntryPoint())
                .and()
                .httpBasic();
    }

    /**
     * With createAuthenticatedToken set to true, the filter places a token that already carries
     * the user's authorities in the security context, and the hasAuthority rules read it there.
     * With passwordAlreadyEncoded set to true, the stored password is treated as the precomputed
     * digest hash of user, realm and password, so it only matches if it was hashed with the realm
     * set below.
     */
    private DigestAuthenticationFilter getDigestAuthFilter() throws Exception {
        DigestAuthenticationFilter digestFilter = new DigestAuthenticationFilter();
        digestFilter.setUserDetailsService(userDetailsServiceBean());
        digestFilter.setAuthenticationEntryPoint(getDigestEntryPoint());
        digestFilter.setCreateAuthenticatedToken(true);
        digestFilter.setPasswordAlreadyEncoded(true);
        return digestFilter;
    }

    /**
     * A new entry point is built on each call, so the filter and the exception handling get
     * separate instances with identical settings. The key is the constant
     * DigestTokenIntrospector.ENTRY_POINT_KEY, and 1500 seconds gives each issued nonce a
     * 25-minute lifetime.
     */
    private DigestAuthenticationEntryPoint getDigestEntryPoint() {
        DigestAuthenticationEntryPoint digestEntryPoint = new DigestAuthenticationEntryPoint();
        digestEntryPoint.setRealmName("NnLibRealm");
        digestEntryPoint.setKey(DigestTokenIntrospector.ENTRY_POINT_KEY);
        digestEntryPoint.setNonceValiditySeconds(1500);
        return digestEntryPoint;
    }
}
