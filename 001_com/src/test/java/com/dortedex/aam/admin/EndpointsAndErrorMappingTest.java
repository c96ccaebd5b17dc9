/*
 * Checks cross-cutting web behaviour through MockMvc and, once, through a real HTTP client: the
 * site API switch that turns /api answers into 404, how a bad path value and an integrity
 * violation become error bodies, and forwarding, security headers and CORS for web UI paths. The
 * tests rely on the admin token and the site API user from ApiTestBase. The switch test turns the
 * API back on whatever its outcome, so later tests find it enabled.
 */
package com.dortedex.aam.admin;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.patch;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.put;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.forwardedUrl;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.header;

import com.fasterxml.jackson.databind.JsonNode;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.test.web.servlet.MvcResult;

/**
 * The site API switch on /api/v1*, the mapping of MVC exceptions to error bodies and the
 * web UI forwarding, CORS and security headers.
 */
class EndpointsAndErrorMappingTest extends ApiTestBase {

    /**
     * Goes through the server's random port, unlike mvc, which calls the dispatcher directly.
     */
    @Autowired
    private TestRestTemplate rest;

    @Test
    void apiAnswers404WhileTheSiteApiIsOff() throws Exception {
        // Makes sure the API user exists and the API is on before the first digest call.
        enableSiteApi();
        try {
            MvcResult on = digest(() -> get("/api/v1.1/volumeControllers"));
            // String.valueOf turns a null error message into the text null, so the check also
            // passes when no error was sent.
            assertThat(String.valueOf(on.getResponse().getErrorMessage())).doesNotContain("Public api is disabled");

            setSiteApi(false);
            MvcResult off = digest(() -> get("/api/v1.1/volumeControllers"));
            assertThat(off.getResponse().getStatus()).isEqualTo(404);
            assertThat(off.getResponse().getErrorMessage()).contains("Public api is disabled");
        } finally {
            // Restored in finally so later tests find the site API on even after a failed
            // assertion.
            setSiteApi(true);
        }
    }

    @Test
    void typeMismatchGivesErrorBody400() throws Exception {
        // not-a-number cannot bind to the zone id, and the test expects that to become a 400 error
        // body carrying code 400.
        MvcResult result = mvc.perform(get("/webapi/v1/zones/not-a-number").header(HttpHeaders.AUTHORIZATION, bearer()))
                .andReturn();
        assertThat(result.getResponse().getStatus()).isEqualTo(400);
        JsonNode error = json.readTree(result.getResponse().getContentAsString()).path("error");
        assertThat(error.path("code").asInt()).isEqualTo(400);
        assertThat(error.path("message").asText()).isEqualTo("Illegal input paramater");
    }

    @Test
    void integrityViolationGives409WithAGeneralMessage() throws Exception {
        // A calendar update carrying only queueTimeout is expected to break a constraint and come
        // back as 409.
        MvcResult result = call(put("/webapi/v1/globalSettings/calendar").contentType(MediaType.APPLICATION_JSON)
                .content("{\"queueTimeout\":60}"), 409);
        assertThat(error(result).path("message").asText()).isEqualTo("Data violate an integrity constraint");
    }

    @Test
    void pagesOfTheWebUiAreForwardedWithSecurityHeadersAndCorsFollowsTheSettings() throws Exception {
        mvc.perform(get("/device-management/speakers"))
                .andExpect(forwardedUrl("/index.html"))
                .andExpect(header().string("X-Frame-Options", "DENY"))
                .andExpect(header().string("Referrer-Policy", "no-referrer"));
        // /api/docs is not forwarded to index.html, unlike the web UI pages.
        assertThat(mvc.perform(get("/api/docs")).andReturn().getResponse().getForwardedUrl()).isNull();

        // An allowed origin is echoed back in Access-Control-Allow-Origin.
        mvc.perform(get("/webapi/v1/version").header(HttpHeaders.ORIGIN, "http://localhost:8080"))
                .andExpect(header().string(HttpHeaders.ACCESS_CONTROL_ALLOW_ORIGIN, "http://localhost:8080"));
        // through the server's port, where a body written by the handler commits the response
        assertThat(rest.getForEntity("/webapi/v1/version", String.class).getHeaders().getFirst("Referrer-Policy"))
                .isEqualTo("no-referrer");
        // An origin not allowed by the settings is refused with 403.
        assertThat(mvc.perform(get("/webapi/v1/version").header(HttpHeaders.ORIGIN, "http://elsewhere.example"))
                .andReturn().getResponse().getStatus()).isEqualTo(403);
    }

    private void setSiteApi(boolean enabled) throws Exception {
        // Patches only enabled, keeping the API user's credentials as enableSiteApi set them; the
        // response is not checked.
        mvc.perform(patch("/webapi/v1/globalSettings/siteApi").header(HttpHeaders.AUTHORIZATION, bearer())
                .contentType("application/merge-patch+json").content("{\"enabled\":" + enabled + "}"));
    }
}
