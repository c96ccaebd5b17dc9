/*
 * Forwards the browser's OAuth authorize, token and revoke requests with RestTemplate to URIs from
 * IamDataProvider. It copies each upstream reply, or an HTTP error's body and status, back to the
 * caller. Tokens travel in cookies. A successful token call sets HttpOnly access and refresh
 * cookies and a script-readable CSRF cookie, and stores that CSRF value in CsrfTokenStore under
 * the access token. Revoke falls back to the access-token cookie, logs a logout and invalidates
 * that CSRF entry before calling the separate revoke RestTemplate.
 */
package com.dortedex.aam.admin.service.oauth;

import com.dortedex.aam.admin.config.oauth2.CsrfTokenStore;
import com.dortedex.aam.admin.config.oauth2.CustomOpaqueTokenIntrospector;
import com.dortedex.aam.admin.orm.dao.AamUserDao;
import com.dortedex.aam.admin.orm.dao.AamUserLoginHistoryDao;
import com.dortedex.aam.admin.orm.dao.SecRoleMapsDao;
import com.dortedex.aam.admin.orm.dao.SecUsersDao;
import com.dortedex.aam.admin.service.usermanagement.UserManagementService;
import com.dortedex.aam.admin.util.LoginLogUtil;
import com.dortedex.aam.admin.util.usermanagement.IamDataProvider;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import cz.nn.netspeaker.common.gen.enums.NetspkEAamUserEvent;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import java.net.URI;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseCookie;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Service;
import org.springframework.util.MultiValueMap;
import org.springframework.web.client.HttpStatusCodeException;
import org.springframework.web.client.RestTemplate;

@Service
@Slf4j
public class OauthServiceImpl implements OauthService {

  private final RestTemplate restTemplate;
  private final RestTemplate revokeRestTemplate;
  private final IamDataProvider iamDataProvider;
  private final AamUserDao aamUserDao;
  private final CustomOpaqueTokenIntrospector customOpaqueTokenIntrospector;
  private final SecUsersDao secUsersDao;
  private final SecRoleMapsDao secRoleMapsDao;
  private final UserManagementService userManagementService;
  private final AamUserLoginHistoryDao aamUserLoginHistoryDao;
  private final CsrfTokenStore csrfTokenStore;

  /**
   * revokeRestTemplate is the bean qualified "revokeRestTemplate"; the other RestTemplate
   * parameter carries no qualifier, so the two may be configured differently.
   */
  public OauthServiceImpl(RestTemplate restTemplate, IamDataProvider iamDataProvider,
      @Qualifier("revokeRestTemplate") RestTemplate revokeRestTemplate, AamUserDao aamUserDao,
      CustomOpaqueTokenIntrospector customOpaqueTokenIntrospector, SecUsersDao secUsersDao,
      SecRoleMapsDao secRoleMapsDao, UserManagementService userManagementService,
      AamUserLoginHistoryDao aamUserLoginHistoryDao, CsrfTokenStore csrfTokenStore) {
    this.restTemplate = restTemplate;
    this.iamDataProvider = iamDataProvider;
    this.revokeRestTemplate = revokeRestTemplate;
    this.aamUserDao = aamUserDao;
    this.customOpaqueTokenIntrospector = customOpaqueTokenIntrospector;
    this.secUsersDao = secUsersDao;
    this.secRoleMapsDao = secRoleMapsDao;
    this.userManagementService = userManagementService;
    this.aamUserLoginHistoryDao = aamUserLoginHistoryDao;
    this.csrfTokenStore = csrfTokenStore;
  }

  @Override
  public ResponseEntity<?> authorizeHandle(MultiValueMap<String, Object> paramMap) {
    HttpHeaders headers = new HttpHeaders();
    // With the form-urlencoded content type, paramMap is sent as form fields rather than JSON.
    headers.setContentType(MediaType.APPLICATION_FORM_URLENCODED);
    HttpEntity<MultiValueMap<String, Object>> entity = new HttpEntity<>(paramMap, headers);

    try {
      return prepareResponse(
          restTemplate.postForEntity(URI.create(iamDataProvider.getAuthorizeHandleUri()), entity,
              String.class));
    } catch (HttpStatusCodeException e) {
      // An HTTP error status from the identity server becomes a response with the same body and
      // status. Other failures, such as connection errors, are not HttpStatusCodeException and
      // propagate.
      return new ResponseEntity<>(e.getResponseBodyAsString(), e.getStatusCode());
    }
  }

  @Override
  public ResponseEntity<?> authorize(MultiValueMap<String, String> paramMap) {
    try {
      // Authorize is a GET, so the parameters travel inside the URI built by getAuthorizeUri
      // instead of in a body.
      ResponseEntity<?> iamResponse = restTemplate.getForEntity(
          URI.create(iamDataProvider.getAuthorizeUri(paramMap)),
          String.class);
      return prepareResponse(iamResponse);
    } catch (HttpStatusCodeException e) {
      return new ResponseEntity<>(e.getResponseBodyAsString(), e.getStatusCode());
    }
  }

  @Override
  public ResponseEntity<?> token(MultiValueMap<String, String> paramMap,
      HttpServletRequest servletRequest, HttpServletResponse response) {
    HttpHeaders headers = new HttpHeaders();
    headers.setContentType(MediaType.APPLICATION_FORM_URLENCODED);
    // A refresh_token grant without a refresh_token field takes the value from the refresh-token
    // cookie. If there is no such cookie, a null value is still added, so
    // containsKey("refresh_token") becomes true.
    if (paramMap.containsKey("grant_type") &&
        paramMap.get("grant_type").contains("refresh_token") &&
        !paramMap.containsKey("refresh_token")) {
      String refreshToken = extractTokenFromCookie(servletRequest, "refresh-token");
      paramMap.add("refresh_token", refreshToken);
    }
    HttpEntity<MultiValueMap<String, String>> request = new HttpEntity<>(paramMap, headers);

    try {
      ResponseEntity<?> iamResponse =
          restTemplate.exchange(iamDataProvider.getTokenUri(), HttpMethod.POST, request,
              String.class);
      if (iamResponse.getStatusCode().is2xxSuccessful()) {
        String accessToken = getAttrFromResponse(iamResponse, "access_token");
        String refreshToken = getAttrFromResponse(iamResponse, "refresh_token");
        // A LOGIN event is logged only when the request had no refresh_token. An
        // authorization_code exchange is logged; a refresh call is not, even when the token was
        // filled from the cookie above.
        if(!paramMap.containsKey("refresh_token")){
          LoginLogUtil.log(
              NetspkEAamUserEvent.LOGIN, accessToken, customOpaqueTokenIntrospector,
              aamUserLoginHistoryDao, secUsersDao, aamUserDao, secRoleMapsDao, userManagementService);
        }
        // The cookies are set only on a 2xx reply, together with the new CSRF token.
        addCookies(response, accessToken, refreshToken);
      }
      return prepareResponse(iamResponse);
    } catch (HttpStatusCodeException e) {
      return new ResponseEntity<>(e.getResponseBodyAsString(), e.getStatusCode());
    }
  }

  @Override
  public ResponseEntity<?> revoke(MultiValueMap<String, Object> paramMap,
      HttpServletRequest servletRequest) {
    HttpHeaders headers = new HttpHeaders();
    headers.setContentType(MediaType.APPLICATION_FORM_URLENCODED);

    // A token in the body wins over the cookie. When neither exists, no logout is logged and no
    // CSRF entry is dropped, but the revoke request is still forwarded.
    if (!paramMap.containsKey("token")) {
      String accessToken = extractTokenFromCookie(servletRequest, "access-token");
      if (accessToken != null) {
        paramMap.add("token", accessToken);
      }
    }

    HttpEntity<MultiValueMap<String, Object>> entity = new HttpEntity<>(paramMap, headers);

    try {
      if(paramMap.containsKey("token")){
        // toSingleValueMap keeps the first value, so only the first token field is logged and
        // invalidated.
        String accessToken = paramMap.toSingleValueMap().get("token").toString();
        LoginLogUtil.log(
            NetspkEAamUserEvent.LOGOUT, accessToken, customOpaqueTokenIntrospector,
            aamUserLoginHistoryDao, secUsersDao, aamUserDao, secRoleMapsDao, userManagementService);
        // Logging and CSRF invalidation happen before the revoke call, so they take effect even
        // when the identity server rejects the revoke.
        csrfTokenStore.invalidateCsrfToken(accessToken);
      }
      return prepareResponse(
          revokeRestTemplate.postForEntity(URI.create(iamDataProvider.getRevokeUri()), entity,
              String.class));
    } catch (HttpStatusCodeException e) {
      return new ResponseEntity<>(e.getResponseBodyAsString(), e.getStatusCode());
    }
  }

  /**
   * toSingleValueMap keeps only the first value of each header. For example, two Set-Cookie
   * headers from upstream come back as one. Transfer-Encoding is re-added with a null value
   * instead of upstream's value.
   */
  private static ResponseEntity<?> prepareResponse(ResponseEntity<?> iamResponse) {
    final HttpHeaders headers = new HttpHeaders();
    iamResponse.getHeaders().toSingleValueMap().forEach((key, value) -> {
      if (key.equals(HttpHeaders.TRANSFER_ENCODING)) {
        headers.add(key, null);
      } else {
        headers.add(key, value);
      }
    });
    return new ResponseEntity<>(iamResponse.getBody(), headers, iamResponse.getStatusCode());
  }

  /**
   * The body's toString is parsed as a JSON object, and non-string values are turned into text.
   * For example, expires_in 300 gives "300". An empty body makes requireNonNull throw
   * NullPointerException, which the catch does not handle.
   */
  private String getAttrFromResponse(ResponseEntity<?> response, String name) {
    Map<String, Object> result;
    try {
      result = new ObjectMapper().readValue(
          Objects.requireNonNull(response.getBody()).toString(),
          new TypeReference<Map<String, Object>>() {
          }
      );
    } catch (JsonProcessingException e) {
      return null;
    }
    // An attribute absent from the body returns null. A body that is not valid JSON returns null
    // as well.
    return Objects.toString(result.get(name), null);
  }

  /**
   * Returns the value of the first cookie with the given name. Returns null when the request has
   * no cookies or none with that name.
   */
  private String extractTokenFromCookie(HttpServletRequest req, String name) {
    if (req.getCookies() != null) {
      for (Cookie c : req.getCookies()) {
        if (c.getName().equals(name)) {
          return c.getValue();
        }
      }
    }
    return null;
  }

  private void addCookies(HttpServletResponse response,
      String accessToken, String refreshToken) {

    // The access cookie is always written, even if access_token was missing from the body. The
    // refresh cookie is written only when a refresh token came back. Both are HttpOnly, Secure,
    // SameSite Strict, with path "/".
    ResponseCookie accessCookie = ResponseCookie.from("access-token", accessToken)
        .httpOnly(true)
        .secure(true)
        .path("/")
        .sameSite(org.springframework.boot.web.server.Cookie.SameSite.STRICT.attributeValue())
        .build();
    response.addHeader(HttpHeaders.SET_COOKIE, accessCookie.toString());

    if (refreshToken != null) {
      ResponseCookie refreshCookie = ResponseCookie.from("refresh-token", refreshToken)
          .httpOnly(true)
          .secure(true)
          .path("/")
          .sameSite(org.springframework.boot.web.server.Cookie.SameSite.STRICT.attributeValue())
          .build();
      response.addHeader(HttpHeaders.SET_COOKIE, refreshCookie.toString());
    }

    // Generate CSRF token (random)
    String csrfToken = UUID.randomUUID().toString();

    // Add CSRF cookie with HttpOnly set to false so JS can read it
    ResponseCookie csrfCookie = ResponseCookie.from("csrf-token", csrfToken)
        .httpOnly(false)  // Set to false so JS can access it
        .secure(true)
        .path("/")
        .sameSite(org.springframework.boot.web.server.Cookie.SameSite.STRICT.attributeValue())
        .build();
    response.addHeader(HttpHeaders.SET_COOKIE, csrfCookie.toString());


    // Store the CSRF token in the CsrfTokenStore
    csrfTokenStore.storeToken(accessToken, csrfToken);
  }
}
