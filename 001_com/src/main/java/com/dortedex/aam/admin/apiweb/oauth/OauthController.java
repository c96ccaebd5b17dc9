/*
 * Exposes the OAuth endpoints under /oauth. Each handler passes its query or form parameters, and
 * for token and revoke also the servlet request, to OauthService, and returns that service's
 * response unchanged. The controller holds no state and adds no logic of its own.
 */
package com.dortedex.aam.admin.apiweb.oauth;

import com.dortedex.aam.admin.service.oauth.OauthService;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.tags.Tag;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.util.MultiValueMap;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * Sign-in endpoints. Each request's parameters go to the identity server through
 * {@link OauthService}, and its answer comes back as it is.
 */
@Tag(name = "OAuth", description = "Sign-in: tokens and their revocation")
@RestController
@RequestMapping("/oauth")
public class OauthController {

    private final OauthService oauthService;

    public OauthController(OauthService oauthService) {
        this.oauthService = oauthService;
    }

    @GetMapping("authorize")
    @Operation(summary = "Authorization request", description = "Starts the authorization code flow")
    public ResponseEntity<?> authorize(@RequestParam MultiValueMap<String, String> paramMap) {
        // For GET, the parameters come from the query string. Repeated keys keep every value, in a
        // multi-value map.
        return oauthService.authorize(paramMap);
    }

    @PostMapping(value = "authorize", consumes = MediaType.APPLICATION_FORM_URLENCODED_VALUE)
    @Operation(summary = "Sign-in form", description = "Receives the sign-in form of the authorization code flow")
    public ResponseEntity<?> authorizeHandle(@RequestParam MultiValueMap<String, Object> paramMap) {
        // Takes the same path as the GET, but binds only a URL-encoded form body, with Object
        // values.
        return oauthService.authorizeHandle(paramMap);
    }

    @PostMapping(value = "token", consumes = MediaType.APPLICATION_FORM_URLENCODED_VALUE)
    @Operation(summary = "Get token", description = "Issues an access token and a refresh token")
    public ResponseEntity<?> token(@RequestParam MultiValueMap<String, String> paramMap,
                                   HttpServletRequest request, HttpServletResponse response) {
        // The raw request and response go along with the form, so the service can read from the
        // request and write to the response beyond the returned entity.
        return oauthService.token(paramMap, request, response);
    }

    @PostMapping("revoke")
    @Operation(summary = "Revoke token", description = "Revokes the token of the form or of the access-token cookie")
    public ResponseEntity<?> revoke(@RequestParam MultiValueMap<String, Object> paramMap, HttpServletRequest request) {
        // The request is passed so that the service can use the access-token cookie when the form
        // names no token, as the operation describes.
        return oauthService.revoke(paramMap, request);
    }
}
