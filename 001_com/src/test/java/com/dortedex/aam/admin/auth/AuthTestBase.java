/*
 * Shared helpers for the auth tests, built on ApiTestBase's mvc, jdbc, json and the admin's
 * bearer(). unique() gives each test its own login, and createWebUser creates that user through
 * the admin API and returns the new id. accountStatus turns a token into the status of the account
 * endpoint, which the tests read as a verdict on that token.
 */
package com.dortedex.aam.admin.auth;

import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.dortedex.aam.admin.ApiTestBase;

import java.util.UUID;

import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;

/**
 * Web users of the tests' own: created by the admin through the API, signed in through
 * /oauth/token.
 */
abstract class AuthTestBase extends ApiTestBase {

    protected static final String USERS = "/webapi/v1/webusers";
    protected static final String ACCOUNT = "/webapi/v1/account";

    protected static String unique() {
        // For example "user-3f2a9c1b": the first 8 hex characters of a random UUID, so repeated
        // runs against the same database rarely reuse a login.
        return "user-" + UUID.randomUUID().toString().substring(0, 8);
    }

    protected int roleId(String name) {
        return jdbc.queryForObject("select id from sec_roles where name = ?", Integer.class, name);
    }

    /**
     * A web user with the role Administrator (may use /webapi); gives its id.
     */
    protected int createWebUser(String login, String password) throws Exception {
        // The JSON is concatenated without escaping, so login and password must not contain quotes
        // or backslashes; a status other than 201, such as for a taken login, fails the calling
        // test.
        String body = mvc.perform(post(USERS).header(HttpHeaders.AUTHORIZATION, bearer()).contentType(MediaType.APPLICATION_JSON)
                        .content("{\"login\":\"" + login + "\",\"name\":\"" + login + "\",\"password\":\"" + password
                                + "\",\"roles\":[{\"id\":" + roleId("Administrator") + "}]}"))
                .andExpect(status().isCreated()).andReturn().getResponse().getContentAsString();
        return json.readTree(body).path("data").path("id").asInt();
    }

    /**
     * Status of GET /webapi/v1/account with this access token.
     */
    protected int accountStatus(String accessToken) throws Exception {
        // In the tests, 200 means a valid token with web access, 401 an unknown or ended token,
        // and 403 a valid token whose user lacks the role.
        return mvc.perform(get(ACCOUNT).header(HttpHeaders.AUTHORIZATION, "Bearer " + accessToken))
                .andReturn().getResponse().getStatus();
    }
}
