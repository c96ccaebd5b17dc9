/*
 * Gives integration tests shared helpers to act as the admin with a bearer token or as the site
 * API user over HTTP digest, and to build and check requests. bearer() caches the admin token in a
 * static field: the first call in a JVM sets the admin password if needed and signs in, and later
 * tests reuse that token. call() attaches the token and asserts a status, while body(), data() and
 * error() unwrap the JSON reply. The scheduler helpers compose request bodies and read a palette
 * colour straight from the database through jdbc.
 */
package com.dortedex.aam.admin;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.patch;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.put;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.util.function.Supplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.mock.web.MockServletContext;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.MvcResult;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;
import org.springframework.util.DigestUtils;

/**
 * Runs the whole program on a random port against PostgreSQL, in the tests' own database
 * aam_test; requests go through the real security chains. The admin signs in through
 * /oauth/token as a client would.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT,
        properties = "spring.datasource.url=jdbc:postgresql://localhost:5432/aam_test")
@AutoConfigureMockMvc
public abstract class ApiTestBase {

    /**
     * Used both to set the first admin password and to sign in; if the test database already holds
     * a different admin password, token() yields an empty token.
     */
    protected static final String ADMIN_PASSWORD = "admin-test-password";
    protected static final String API_USER = "apiuser";
    protected static final String API_PASSWORD = "api-test-password";
    /**
     * Captures the quoted nonce from a WWW-Authenticate header, e.g. group 1 of nonce="abc" is
     * abc.
     */
    private static final Pattern NONCE = Pattern.compile("nonce=\"([^\"]+)\"");

    /**
     * Static and set only once, so every test class running in the same JVM shares one admin
     * token.
     */
    private static String adminToken;

    @Autowired
    protected MockMvc mvc;

    @Autowired
    protected JdbcTemplate jdbc;

    /**
     * A new ObjectMapper, separate from the application's own bean; here it only parses response
     * bodies into trees.
     */
    protected final ObjectMapper json = new ObjectMapper();

    /**
     * "Bearer token" of the admin; sets the admin's first password when none is set yet.
     */
    protected String bearer() throws Exception {
        // First call only: check whether an admin password exists, set one if not, then sign in.
        if (adminToken == null) {
            JsonNode state = json.readTree(mvc.perform(get("/webapi/v1/webusers/adminPasswordState"))
                    .andReturn().getResponse().getContentAsString());
            // asBoolean(false) treats a missing data or passwordSet member as not set, so the
            // password is then put.
            if (!state.path("data").path("passwordSet").asBoolean(false)) {
                // The response is not checked; if setting the password fails, the sign-in below
                // yields an empty token.
                mvc.perform(put("/webapi/v1/webusers/adminPasswordSet").contentType(MediaType.APPLICATION_JSON)
                        .content("{\"password\":\"" + ADMIN_PASSWORD + "\",\"language\":\"en\"}"));
            }
            adminToken = token("admin", ADMIN_PASSWORD);
        }
        return "Bearer " + adminToken;
    }

    /**
     * Signs in through the password grant and gives the access token.
     */
    protected String token(String username, String password) throws Exception {
        MvcResult result = mvc.perform(post("/oauth/token").contentType(MediaType.APPLICATION_FORM_URLENCODED)
                .param("grant_type", "password").param("username", username).param("password", password)).andReturn();
        // path().asText() returns an empty string when access_token is absent, e.g. after bad
        // credentials, so callers get no exception here.
        return json.readTree(result.getResponse().getContentAsString()).path("access_token").asText();
    }

    /**
     * Switches the site API on with the API user, as the web UI does (PATCH globalSettings/siteApi).
     */
    protected void enableSiteApi() throws Exception {
        // Sent with the admin token; the response is not checked.
        mvc.perform(patch("/webapi/v1/globalSettings/siteApi").header(HttpHeaders.AUTHORIZATION, bearer())
                .contentType("application/merge-patch+json")
                .content("{\"enabled\":true,\"username\":\"" + API_USER + "\",\"password\":\"" + API_PASSWORD + "\"}"));
    }

    /**
     * Performs a request with HTTP digest as the API user: the first attempt gets the nonce.
     */
    protected MvcResult digest(Supplier<MockHttpServletRequestBuilder> request) throws Exception {
        // Sends the request without credentials first; the server's challenge carries the nonce.
        MvcResult challenge = mvc.perform(request.get()).andReturn();
        String header = challenge.getResponse().getHeader(HttpHeaders.WWW_AUTHENTICATE);
        // With no challenge header the request needed no digest or failed in some other way, and
        // that first result is returned as it is.
        if (header == null) {
            return challenge;
        }
        Matcher matcher = NONCE.matcher(header);
        // A challenge without a nonce value is also returned unchanged.
        if (!matcher.find()) {
            return challenge;
        }
        String nonce = matcher.group(1);
        // A fresh builder from the supplier is used to read the method and URI, and another for
        // the signed request, so the header goes onto a builder that has not been sent.
        MockHttpServletRequestBuilder builder = request.get();
        String method = builder.buildRequest(new MockServletContext()).getMethod();
        String uri = builder.buildRequest(new MockServletContext()).getRequestURI();
        // HA1 = MD5(user:realm:password) with the realm fixed to NnLibRealm; the server's
        // challenge realm is not read.
        String ha1 = md5(API_USER + ":NnLibRealm:" + API_PASSWORD);
        String ha2 = md5(method + ":" + uri);
        // Digest without qop: response = MD5(HA1:nonce:HA2), so neither cnonce nor nc is sent.
        String response = md5(ha1 + ":" + nonce + ":" + ha2);
        String authorization = "Digest username=\"" + API_USER + "\", realm=\"NnLibRealm\", nonce=\"" + nonce
                + "\", uri=\"" + uri + "\", response=\"" + response + "\"";
        return mvc.perform(request.get().header(HttpHeaders.AUTHORIZATION, authorization)).andReturn();
    }

    /**
     * Performs the request as the admin and checks its status; the message names the request and
     * the answer.
     */
    protected MvcResult call(MockHttpServletRequestBuilder request, int expectedStatus) throws Exception {
        // Always authenticates as the admin through bearer(), which may sign in on first use.
        MvcResult result = mvc.perform(request.header(HttpHeaders.AUTHORIZATION, bearer())).andReturn();
        // The description shows the method, URI and body, so a failed status assertion names the
        // failing request and its answer.
        assertThat(result.getResponse().getStatus())
                .as(result.getRequest().getMethod() + " " + result.getRequest().getRequestURI() + ": "
                        + result.getResponse().getContentAsString())
                .isEqualTo(expectedStatus);
        return result;
    }

    protected JsonNode body(MvcResult result) throws Exception {
        return json.readTree(result.getResponse().getContentAsString());
    }

    protected JsonNode data(MvcResult result) throws Exception {
        // path() yields a missing node rather than null when data is absent, so chained reads fall
        // back to defaults.
        return body(result).path("data");
    }

    /**
     * A scheduler body starting today; timing and repetition are given as json members, e.g.
     * "\"specificTimes\":[{\"startTime\":\"10:00\"}],\"repeatType\":\"NONE\"".
     */
    protected String scheduler(int zoneId, String category, String name, int sourceId, String timing) {
        // Builds JSON by concatenation without escaping, so category, name and timing must not
        // contain quotes of their own; e.g. source 7 becomes
        // "sources":[{"sourceId":7,"priorityGroup":"LOW"}].
        return "{\"zoneId\":" + zoneId + ",\"category\":\"" + category + "\",\"name\":\"" + name + "\","
                + "\"sources\":[{\"sourceId\":" + sourceId + ",\"priorityGroup\":\"LOW\"}],"
                + "\"timeSchedulingType\":\"SPECIFIC_TIME\",\"startOn\":\"" + LocalDate.now() + "\",\"colorId\":"
                + colourId() + "," + timing + "}";
    }

    protected int createScheduler(String body) throws Exception {
        // Expects 201 Created and returns data.id, or 0 when id is missing, since asInt() defaults
        // to 0.
        return data(call(post("/webapi/v1/schedulers").contentType(MediaType.APPLICATION_JSON).content(body), 201)).path("id").asInt();
    }

    /**
     * A colour of the palette (aam_colour).
     */
    protected int colourId() {
        // The lowest id in aam_colour; min over an empty table gives null, and unboxing that to
        // int throws NullPointerException.
        return jdbc.queryForObject("select min(id) from aam_colour", Integer.class);
    }

    protected JsonNode error(MvcResult result) throws Exception {
        return body(result).path("error");
    }

    private static String md5(String value) {
        // Hex MD5 of the UTF-8 bytes, used for each hash step of the digest.
        return DigestUtils.md5DigestAsHex(value.getBytes(StandardCharsets.UTF_8));
    }
}
