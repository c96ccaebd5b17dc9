/*
 * Declares the OAuth authorize, token and revoke operations; each returns a whole ResponseEntity
 * so status, headers and body come from the implementation, and token and revoke also receive the
 * servlet request.
 */
package com.dortedex.aam.admin.service.oauth;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.http.ResponseEntity;
import org.springframework.util.MultiValueMap;

/**
 * OAuth endpoints passed on to the identity server.
 */
public interface OauthService {

    ResponseEntity<?> authorizeHandle(MultiValueMap<String, Object> paramMap);

    ResponseEntity<?> authorize(MultiValueMap<String, String> paramMap);

    ResponseEntity<?> token(MultiValueMap<String, String> paramMap, HttpServletRequest servletRequest,
            HttpServletResponse response);

    ResponseEntity<?> revoke(MultiValueMap<String, Object> paramMap, HttpServletRequest servletRequest);
}
