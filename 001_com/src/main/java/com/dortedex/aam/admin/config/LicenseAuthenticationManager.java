/*
 * Spring Security authorization rule for web requests. An unauthenticated request is always
 * denied. An authenticated request whose URI matches one of a fixed set of Ant-style patterns is
 * granted without checking the licence. Any other request is granted only when a current licence
 * state exists and its status is not in the denied set. That state is read from the DAO on each
 * such check, so a licence change takes effect on the next request with no caching.
 */
package com.dortedex.aam.admin.config;

import com.dortedex.aam.admin.db.model.sub.LicAxisLicenceStates;
import com.dortedex.aam.admin.orm.dao.LicAxisLicenceStatesDao;
import com.dortedex.aam.admin.settings.license.LicenseStatusJson;
import com.dortedex.aam.admin.util.LicenseUtil;

import cz.nn.netspeaker.common.gen.enums.LicEAxisStatus;

import javax.servlet.http.HttpServletRequest;

import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.function.Supplier;

import org.springframework.security.authorization.AuthorizationDecision;
import org.springframework.security.authorization.AuthorizationManager;
import org.springframework.security.core.Authentication;
import org.springframework.security.web.access.intercept.RequestAuthorizationContext;
import org.springframework.util.AntPathMatcher;

public class LicenseAuthenticationManager implements AuthorizationManager<RequestAuthorizationContext> {

    /**
     * Source of the current licence state; it is queried only for requests that no allow-listed
     * pattern matches.
     */
    private final LicAxisLicenceStatesDao licAxisLicenceStatesDao;
    /**
     * Holds no per-request data, so one instance is shared by all checks.
     */
    private final AntPathMatcher pathMatcher = new AntPathMatcher();

    // Define statuses that do not grant access
    private static final Set<LicEAxisStatus> ACCESS_NOT_GRANTED_LIC = Set.of(LicEAxisStatus.NON_LICENSED);

    public LicenseAuthenticationManager(LicAxisLicenceStatesDao licAxisLicenceStatesDao) {
        this.licAxisLicenceStatesDao = licAxisLicenceStatesDao;
    }

    private static final List<String> GRANTED_ACCESS_ENDPOINTS = List.of(
            "/webapi/v1/dashboard/**",
            "/webapi/v1/schedulers/**",
            "/webapi/v1/zones/**",
            "/paging-sources/**",
            "/webapi/v1/globalSettings/license/**",
            "/webapi/v1/globalSettings/siteApi/**",
            "/webapi/v1/globalSettings/proxy/**",
            "/webapi/v1/globalSettings/network/**",
            "/webapi/v1/globalSettings/localDateTime/**",
            "/webapi/v1/globalSettings/computerid/**",
            "/webapi/v1/certificates/**",
            "/webapi/v1/autoUpdate/**",
            "/webapi/v1/account/**",
            "/webapi/v1/notifications/**",
            "/webapi/v1/templates/**",
            "/webapi/v1/agenda/**",
            "/webapi/v1/webSource",
            "/webapi/v1/sources/**",
            "/webapi/v1/globalSettings/visualProfile/**",
            "/webapi/v1/globalSettings/calendar",
            "/webapi/v1/visualProfiles/**",
            "/webapi/v1/rtpDestination/**",
            "/webapi/v1/sites",
            "/webapi/v1/events",
            "/webapi/v1/libraries/**",
            "/webapi/v1/webSource/shortcut",
            "/webapi/v1/sipServers",
            "/webapi/v1/audioProfiles",
            "/assets/**",
            "/webapi/v1/sipMics",
            "/paging-configuration/**",
            "/webapi/v1/ipPortStat",
            "/webapi/v1/globalSettings/paging",
            "/webapi/v1/globalSettings/nodes",
            "/webapi/v1/globalSettings/nodes/**",
            "/webapi/v1/network/netInterfaceAddrs",
            "/webapi/v1/network/netInterfaceAddrTypes",
            "/webapi/v1/networkDiag",
            "/webapi/v1/networkDiag/**",
            "/webapi/v1/port",
            "/webapi/v1/network/webAccess",
            "/webapi/v1/globalSettings/contact",
            "/api/docs/**",
            "/swagger-ui/**",
            "/swagger-ui",
            "/api/**"
    );

    @Override
    public AuthorizationDecision check(Supplier<Authentication> authenticationSupplier, RequestAuthorizationContext context) {
        Authentication authentication = authenticationSupplier.get();
        // Denial comes first, so an anonymous request never reaches the pattern loop or the
        // database.
        if (authentication == null || !authentication.isAuthenticated()) {
            return new AuthorizationDecision(false);
        }

        HttpServletRequest request = context.getRequest();
        // The raw request URI includes any servlet context path, and the patterns are compared
        // against it as given.
        String path = request.getRequestURI();

        // Check if current endpoint is always accessible
        for (String endpoint : GRANTED_ACCESS_ENDPOINTS) {
            if (pathMatcher.match(endpoint, path)) {
                return new AuthorizationDecision(true);
            }
        }

        // Every path not matched above depends only on the licence outcome.
        return new AuthorizationDecision(isLicensed());
    }

    /**
     * Returns false when no current state is stored. When a state is stored, it returns false if
     * the state's status is NON_LICENSED and true for any other status.
     */
    public boolean isLicensed() {
        Optional<LicAxisLicenceStates> optionalLicState = licAxisLicenceStatesDao.getCurrent();
        // The conversion runs even for an empty Optional. Its result is consulted only when a
        // state is present, because the && below short-circuits.
        LicenseStatusJson licenseStatusJson = LicenseUtil.transformToJson(optionalLicState);

        // True when a license state exists and its status grants access
        return optionalLicState.isPresent() && !ACCESS_NOT_GRANTED_LIC.contains(licenseStatusJson.getStatus());
    }

}
