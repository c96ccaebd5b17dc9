/*
 * Builds the OAuth endpoint addresses of the identity server by appending fixed paths to one
 * configured base address. Each getter reads the base again through getBaseUrl. That call throws
 * IllegalStateException when the setting is absent, so a missing setting shows up at the first
 * call rather than at startup.
 */
package com.dortedex.aam.admin.util.usermanagement;

import org.springframework.core.env.Environment;
import org.springframework.stereotype.Component;
import org.springframework.util.MultiValueMap;
import org.springframework.web.util.UriComponentsBuilder;

/**
 * Endpoints of the identity server that signs users in. Its base address is the setting
 * {@code iam.base-url}, read at each call, so that a placeholder in it such as
 * {@code ${local.server.port}} resolves once the web server runs.
 */
@Component
public class IamDataProvider {

    private static final String BASE_URL_PROPERTY = "iam.base-url";

    private final Environment environment;

    public IamDataProvider(Environment environment) {
        this.environment = environment;
    }

    /**
     * Receives the sign-in form of the authorization code flow.
     */
    public String getAuthorizeHandleUri() {
        return getBaseUrl() + "/oauth/authorize";
    }

    /**
     * The authorization endpoint with the request's parameters as its query.
     */
    public String getAuthorizeUri(MultiValueMap<String, String> paramMap) {
        // fromHttpUrl accepts only http or https addresses. encode() escapes the parameters once,
        // so they must be passed unencoded, and each value of a repeated key becomes its own query
        // pair.
        return UriComponentsBuilder.fromHttpUrl(getBaseUrl() + "/oauth/authorize")
                .queryParams(paramMap)
                .build()
                .encode()
                .toUriString();
    }

    public String getTokenUri() {
        return getBaseUrl() + "/oauth/token";
    }

    public String getRevokeUri() {
        return getBaseUrl() + "/oauth/revoke";
    }

    private String getBaseUrl() {
        return environment.getRequiredProperty(BASE_URL_PROPERTY);
    }
}
