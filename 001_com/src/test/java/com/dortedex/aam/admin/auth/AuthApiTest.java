/*
 * Drives the sign-in stack end to end through MockMvc. Each test creates its own web user with a
 * random login and signs it in through /oauth/token or the /oauth/authorize code flow. It then
 * probes /webapi with the resulting bearer token to see whether the token is accepted (200),
 * unknown or ended (401) or lacks the needed role (403). Effects the HTTP responses do not show,
 * such as the stored digest hash and the login-history rows, are read back from the database
 * through jdbc. The /api checks compute HTTP digest responses locally with MD5, after a first
 * request without credentials supplies the nonce. Tests that need the site API account call
 * enableSiteApi() before they use API_USER.
 */
package com.dortedex.aam.admin.auth;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.catchThrowableOfType;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.put;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.dortedex.aam.admin.service.usermanagement.UserManagementService;
import com.fasterxml.jackson.databind.JsonNode;

import cz.nn.common.spring.web.error.AxisErrorException;

import javax.servlet.http.Cookie;

import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.test.web.servlet.MvcResult;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;
import org.springframework.util.DigestUtils;
import org.springframework.web.util.UriComponentsBuilder;

/**
 * Sign-in and its guards: the first admin password, tokens from
 * /oauth, logout and revocation, bearer tokens on /webapi and HTTP digest on /api.
 */
class AuthApiTest extends AuthTestBase {

    /**
     * The code grant needs the same redirect_uri in the authorize request and in the code
     * exchange, so one constant keeps both steps equal.
     */
    private static final String REDIRECT_URI = "http://localhost/signed-in";

    @Autowired
    private UserManagementService userManagementService;

    @Test
    void adminPasswordStateIsOpenAndTheSetPasswordSignsIn() throws Exception {
        bearer();
        // The admin password is already set before any test runs, so the state reports passwordSet
        // true and ADMIN_PASSWORD signs in.
        mvc.perform(get(USERS + "/adminPasswordState")).andExpect(status().isOk())
                .andExpect(jsonPath("$.data.passwordSet").value(true));
        assertThat(token("admin", ADMIN_PASSWORD)).isNotEmpty();
        // the password is written as the digest hash of the realm too
        assertThat(jdbc.queryForObject("select h.hash from sec_users_digest_hash h join sec_users u on u.id = h.userid"
                + " join sec_digest_realms r on r.id = h.realmid where u.login = 'admin' and r.realm = 'NnLibRealm'", String.class))
                .isEqualTo(md5("admin:NnLibRealm:" + ADMIN_PASSWORD));
    }

    @Test
    void adminPasswordIsSetOnlyOnce() throws Exception {
        bearer();
        // A body without a password is refused with 400, while one with a fresh password gets 500
        // and ADMIN_ALREADY_INIT.
        mvc.perform(put(USERS + "/adminPasswordSet").contentType(MediaType.APPLICATION_JSON).content("{\"language\":\"en\"}"))
                .andExpect(status().isBadRequest());
        mvc.perform(put(USERS + "/adminPasswordSet").contentType(MediaType.APPLICATION_JSON)
                        .content("{\"password\":\"" + unique() + "\",\"language\":\"en\"}"))
                .andExpect(status().isInternalServerError())
                .andExpect(jsonPath("$.error.messageKey").value("ADMIN_ALREADY_INIT"));
        // The refused second set leaves the original admin password in force.
        assertThat(token("admin", ADMIN_PASSWORD)).isNotEmpty();
    }

    @Test
    void logoutEndsEveryTokenOfTheUserOnly() throws Exception {
        String login = unique();
        createWebUser(login, "pw-" + login);
        // Two password-grant sign-ins give two separate tokens for the same user.
        String first = token(login, "pw-" + login);
        String second = token(login, "pw-" + login);
        assertThat(accountStatus(first)).isEqualTo(200);

        // Logging out with only the first token ends both of the user's tokens, but the admin's
        // token, which belongs to another user, still works.
        mvc.perform(put(USERS + "/logout").header(HttpHeaders.AUTHORIZATION, "Bearer " + first)).andExpect(status().isNoContent());
        assertThat(accountStatus(first)).isEqualTo(401);
        assertThat(accountStatus(second)).isEqualTo(401);
        mvc.perform(get(ACCOUNT).header(HttpHeaders.AUTHORIZATION, bearer())).andExpect(status().isOk());
    }

    @Test
    void accountIsTheSignedInUser() throws Exception {
        String login = unique();
        int id = createWebUser(login, "pw-" + login);
        // createWebUser assigns only the Administrator role, so roles[0] is that role.
        mvc.perform(get(ACCOUNT).header(HttpHeaders.AUTHORIZATION, "Bearer " + token(login, "pw-" + login)))
                .andExpect(status().isOk())
                .andExpect(jsonPath("$.data.id").value(id))
                .andExpect(jsonPath("$.data.login").value(login))
                .andExpect(jsonPath("$.data.roles[0].name").value("Administrator"));
        mvc.perform(get(ACCOUNT).header(HttpHeaders.AUTHORIZATION, bearer())).andExpect(jsonPath("$.data.login").value("admin"));
    }

    @Test
    void codeFlowThroughTheOauthRoutesGivesTokensAndCookies() throws Exception {
        String login = unique();
        createWebUser(login, "pw-" + login);
        // Step one of the code flow returns an HTML sign-in form that posts back to the same route
        // with a password field; the login doubles as the state value so it can be matched after
        // the redirect.
        String form = mvc.perform(get("/oauth/authorize").param("response_type", "code").param("client_id", "web")
                        .param("redirect_uri", REDIRECT_URI).param("state", login))
                .andExpect(status().isOk()).andReturn().getResponse().getContentAsString();
        assertThat(form).contains("action=\"/oauth/authorize\"").contains("name=\"password\"");

        // Posting the credentials answers 302 to the redirect URI, with code and state in the
        // query string.
        MockHttpServletResponse signedIn = mvc.perform(post("/oauth/authorize").contentType(MediaType.APPLICATION_FORM_URLENCODED)
                        .param("response_type", "code").param("client_id", "web").param("redirect_uri", REDIRECT_URI)
                        .param("state", login).param("username", login).param("password", "pw-" + login))
                .andExpect(status().isFound()).andReturn().getResponse();
        var query = UriComponentsBuilder.fromUriString(signedIn.getHeader(HttpHeaders.LOCATION)).build().getQueryParams();
        assertThat(query.getFirst("state")).isEqualTo(login);

        // The code is exchanged with the same redirect_uri; the JSON body carries access_token and
        // refresh_token.
        MockHttpServletResponse tokens = oauthToken("grant_type", "authorization_code", "code", query.getFirst("code"),
                "redirect_uri", REDIRECT_URI);
        assertThat(tokens.getStatus()).isEqualTo(200);
        JsonNode body = json.readTree(tokens.getContentAsString());
        String accessToken = body.path("access_token").asText();
        // The access-token cookie must begin with exactly the body's access token, for example
        // access-token=<token>, so body and cookie hold the same credential; refresh and csrf
        // cookies are set alongside it.
        assertThat(tokens.getHeaders(HttpHeaders.SET_COOKIE)).anyMatch(cookie -> cookie.startsWith("access-token=" + accessToken))
                .anyMatch(cookie -> cookie.startsWith("refresh-token=")).anyMatch(cookie -> cookie.startsWith("csrf-token="));
        assertThat(accountStatus(accessToken)).isEqualTo(200);
        // The code exchange writes exactly one history row with event 0; the refresh below must
        // not add a second.
        assertThat(loginEvents(login, 0)).isEqualTo(1);

        // the refresh grant (refresh token from the cookie, as a browser sends it) is no new sign-in
        MockHttpServletResponse refreshed = mvc.perform(post("/oauth/token").contentType(MediaType.APPLICATION_FORM_URLENCODED)
                .param("grant_type", "refresh_token").cookie(new Cookie("refresh-token", body.path("refresh_token").asText())))
                .andReturn().getResponse();
        String newAccessToken = json.readTree(refreshed.getContentAsString()).path("access_token").asText();
        // The refresh issues an access token that differs from the first, and the new token works
        // on /webapi.
        assertThat(newAccessToken).isNotEmpty().isNotEqualTo(accessToken);
        assertThat(accountStatus(newAccessToken)).isEqualTo(200);
        assertThat(loginEvents(login, 0)).isEqualTo(1);
    }

    @Test
    void wrongCredentialsGiveInvalidGrant() throws Exception {
        String login = unique();
        createWebUser(login, "pw-" + login);
        // a user created without a password cannot sign in until it gets one
        String noPassword = unique();
        mvc.perform(post(USERS).header(HttpHeaders.AUTHORIZATION, bearer()).contentType(MediaType.APPLICATION_JSON)
                .content("{\"login\":\"" + noPassword + "\",\"roles\":[{\"id\":" + roleId("Administrator") + "}]}"))
                .andExpect(status().isCreated());
        // Three refused cases: a wrong password, an unknown login that is given the real user's
        // password, and the password-less user with an empty password.
        for (String[] credentials : new String[][]{{login, "wrong"}, {unique(), "pw-" + login}, {noPassword, ""}}) {
            MockHttpServletResponse response = oauthToken("grant_type", "password", "username", credentials[0], "password", credentials[1]);
            assertThat(response.getStatus()).isEqualTo(400);
            assertThat(json.readTree(response.getContentAsString()).path("error").asText()).isEqualTo("invalid_grant");
            // A refused grant sets no cookies at all.
            assertThat(response.getHeaders(HttpHeaders.SET_COOKIE)).isEmpty();
        }
        // An unknown refresh token is also refused with 400.
        assertThat(oauthToken("grant_type", "refresh_token", "refresh_token", "not-a-token").getStatus()).isEqualTo(400);
        // None of the failed attempts wrote a sign-in row for the user.
        assertThat(loginEvents(login, 0)).isZero();
    }

    @Test
    void revokedTokensAreRefused() throws Exception {
        String login = unique();
        createWebUser(login, "pw-" + login);
        String accessToken = token(login, "pw-" + login);
        // The token to revoke is sent as a form field; afterwards the access token gets 401, and
        // one history row with event 1 is expected.
        mvc.perform(post("/oauth/revoke").contentType(MediaType.APPLICATION_FORM_URLENCODED).param("token", accessToken))
                .andExpect(status().isOk());
        assertThat(accountStatus(accessToken)).isEqualTo(401);
        assertThat(loginEvents(login, 1)).isEqualTo(1);
        // without a token in the form, the access-token cookie is revoked
        String cookieToken = token(login, "pw-" + login);
        mvc.perform(post("/oauth/revoke").cookie(new Cookie("access-token", cookieToken))).andExpect(status().isOk());
        assertThat(accountStatus(cookieToken)).isEqualTo(401);

        // revoking the refresh token ends the access tokens issued with it, and the refresh grant
        JsonNode tokens = json.readTree(oauthToken("grant_type", "password", "username", login, "password", "pw-" + login)
                .getContentAsString());
        mvc.perform(post("/oauth/revoke").contentType(MediaType.APPLICATION_FORM_URLENCODED)
                .param("token", tokens.path("refresh_token").asText())).andExpect(status().isOk());
        assertThat(accountStatus(tokens.path("access_token").asText())).isEqualTo(401);
        // The refresh grant with the revoked refresh token now fails with 400.
        assertThat(oauthToken("grant_type", "refresh_token", "refresh_token", tokens.path("refresh_token").asText())
                .getStatus()).isEqualTo(400);
    }

    @Test
    void osUserLookupTakesItsErrorPathWithoutWindows() {
        // The service is called on the bean rather than through MockMvc, so the failure arrives as
        // the thrown AxisErrorException, whose response object holds the code and the message key.
        AxisErrorException error = catchThrowableOfType(() -> userManagementService.getUsers(false), AxisErrorException.class);
        assertThat(error.getAxisErrorResponse().getError().getCode()).isEqualTo(422);
        assertThat(error.getAxisErrorResponse().getError().getMessageKey()).isEqualTo("AXIS_AAM_FAILED_TO_GET_DATA_FROM_OS");
    }

    @Test
    void webapiNeedsABearerTokenWithTheWebRole() throws Exception {
        mvc.perform(get(ACCOUNT).header(HttpHeaders.AUTHORIZATION, bearer())).andExpect(status().isOk());
        // A missing header and an unknown token both give 401, because the caller is not
        // authenticated.
        mvc.perform(get(ACCOUNT)).andExpect(status().isUnauthorized());
        mvc.perform(get(ACCOUNT).header(HttpHeaders.AUTHORIZATION, "Bearer not-a-token")).andExpect(status().isUnauthorized());
        // a token in the query string is not read
        mvc.perform(get(ACCOUNT).param("access_token", bearer().substring(7))).andExpect(status().isUnauthorized());

        enableSiteApi();
        String apiToken = token(API_USER, API_PASSWORD);
        assertThat(apiToken).isNotEmpty();
        // The API user does get a token, but its role has no /webapi access, so the token is
        // recognized (not 401) yet refused with 403.
        assertThat(accountStatus(apiToken)).isEqualTo(403);
    }

    @Test
    void apiNeedsDigestOfTheApiUser() throws Exception {
        enableSiteApi();
        // Without credentials /api answers 401 with a digest challenge for the NnLibRealm realm.
        MockHttpServletResponse challenge = mvc.perform(get("/api/v1.1/volumeControllers")).andReturn().getResponse();
        assertThat(challenge.getStatus()).isEqualTo(401);
        assertThat(challenge.getHeader(HttpHeaders.WWW_AUTHENTICATE)).startsWith("Digest realm=\"NnLibRealm\"");

        assertThat(digest(() -> get("/api/v1.1/volumeControllers")).getResponse().getStatus()).isEqualTo(200);
    }

    @Test
    void digestWithWrongPasswordOrOfAWebUserIsRefused() throws Exception {
        enableSiteApi();
        // The handshake is the same, but the response hash is built from a wrong password, so it
        // cannot match and the server answers 401.
        assertThat(digestAs(API_USER, "wrong", "/api/v1.1/volumeControllers").getResponse().getStatus()).isEqualTo(401);
        // the admin has a digest hash in the realm, but is no API user
        assertThat(digestAs("admin", ADMIN_PASSWORD, "/api/v1.1/volumeControllers").getResponse().getStatus()).isEqualTo(401);
        // A valid admin bearer token is not accepted on /api either.
        mvc.perform(get("/api/v1.1/volumeControllers").header(HttpHeaders.AUTHORIZATION, bearer())).andExpect(status().isUnauthorized());
    }

    /**
     * Posts /oauth/token as a form, with params as alternating name and value, e.g. ("grant_type",
     * "password", "username", u, "password", p) gives three params; an odd count throws
     * ArrayIndexOutOfBoundsException on the last name. It returns the raw response so that callers
     * can check status, body and cookies on errors too.
     */
    private MockHttpServletResponse oauthToken(String... params) throws Exception {
        MockHttpServletRequestBuilder request = post("/oauth/token").contentType(MediaType.APPLICATION_FORM_URLENCODED);
        for (int i = 0; i < params.length; i += 2) {
            request.param(params[i], params[i + 1]);
        }
        return mvc.perform(request).andReturn().getResponse();
    }

    /**
     * Counts the login-history rows with the given event code for the aam_user whose name equals
     * login; the tests expect event 0 after a sign-in and event 1 after a revoke.
     */
    private int loginEvents(String login, int event) {
        return jdbc.queryForObject("select count(*) from aam_user_login_history h join aam_user u on u.id = h.userid"
                + " where u.name = ? and h.event = ?", Integer.class, login, event);
    }

    /**
     * GET with HTTP digest as the given user; the first attempt gets the nonce.
     */
    private MvcResult digestAs(String username, String password, String uri) throws Exception {
        // The first request, without credentials, is made only for its WWW-Authenticate header,
        // because the response hash depends on the nonce it carries.
        String challenge = mvc.perform(get(uri)).andReturn().getResponse().getHeader(HttpHeaders.WWW_AUTHENTICATE);
        Matcher nonce = Pattern.compile("nonce=\"([^\"]+)\"").matcher(challenge);
        assertThat(nonce.find()).isTrue();
        // Digest without qop: MD5(HA1:nonce:HA2) with HA1 = MD5(user:NnLibRealm:password) and HA2
        // = MD5(GET:uri). HA1 has the same form as the realm hash stored in the database, so a
        // wrong password gives a mismatch.
        String response = md5(md5(username + ":NnLibRealm:" + password) + ":" + nonce.group(1) + ":" + md5("GET:" + uri));
        // The header carries no qop, nc or cnonce, so the server must accept the plain form; uri
        // must equal the requested path exactly, because it went into HA2.
        return mvc.perform(get(uri).header(HttpHeaders.AUTHORIZATION, "Digest username=\"" + username + "\", realm=\"NnLibRealm\", nonce=\""
                + nonce.group(1) + "\", uri=\"" + uri + "\", response=\"" + response + "\"")).andReturn();
    }

    /**
     * Lower-case hex MD5 of the UTF-8 bytes, the same form as the stored realm hash it is compared
     * with.
     */
    private static String md5(String value) {
        return DigestUtils.md5DigestAsHex(value.getBytes(StandardCharsets.UTF_8));
    }
}
