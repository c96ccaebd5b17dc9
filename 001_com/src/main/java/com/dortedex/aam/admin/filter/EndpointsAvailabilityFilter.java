/*
 * Servlet filter that answers 404 to requests whose URI starts with /api/v1 while the site API
 * setting is disabled, with a hint to enable it from the GUI. Other requests, and matching ones
 * while the setting is on, go straight on down the chain. The setting is read from
 * GlobalSettingsService on each matching request.
 */
package com.dortedex.aam.admin.filter;

import com.dortedex.aam.admin.service.GlobalSettingsService;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.core.annotation.Order;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Component;

@Component
@Order(99)
public class EndpointsAvailabilityFilter implements Filter {

    /**
     * Compared as a plain string prefix, so /api/v1x matches as well as /api/v1/sites.
     */
    private static final String PUBLIC_API_PREFIX = "/api/v1";

    private final GlobalSettingsService globalSettingsService;

    public EndpointsAvailabilityFilter(GlobalSettingsService globalSettingsService) {
        this.globalSettingsService = globalSettingsService;
    }

    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws ServletException, IOException {
        if(isPublicApiRequest(request)) {
            boolean publicApiEnabled = globalSettingsService.getSiteApi().getEnabled();
            if(!publicApiEnabled) {
                if(response instanceof HttpServletResponse httpServletResponse){
                    httpServletResponse.sendError(HttpStatus.NOT_FOUND.value(), "Public api is disabled. You can enable it from the GUI.");
                    // Returning without calling the chain ends the request at this filter.
                    return;
                } else {
                    // A non-HTTP response cannot carry a status code, so the filter fails instead
                    // of letting the request through.
                    throw new IllegalStateException("Unknown response type");
                }
            }
        }
        chain.doFilter(request, response);
    }

    private boolean isPublicApiRequest(ServletRequest request){
        if(request instanceof  HttpServletRequest httpServletRequest) {
            var uri = httpServletRequest.getRequestURI();
            // The match is anchored at the start of the URI, e.g. /api/v1/sites matches but
            // /admin/api/v1 does not.
            return uri != null && uri.startsWith(PUBLIC_API_PREFIX);
        } else {
            return false;
        }
    }
}
