package com.dortedex.aam.admin;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.patch;

import com.fasterxml.jackson.databind.JsonNode;

import org.junit.jupiter.api.Test;
import org.springframework.http.HttpHeaders;
import org.springframework.test.web.servlet.MvcResult;

/**
 * The site API switch on /api/v1* (A2) and the mapping of MVC exceptions to error bodies (A3).
 */
class EndpointsAndErrorMappingTest extends ApiTestBase {

    @Test
    void apiAnswers404WhileTheSiteApiIsOff() throws Exception {
        enableSiteApi();
        try {
            MvcResult on = digest(() -> get("/api/v1.1/volumeControllers"));
            assertThat(String.valueOf(on.getResponse().getErrorMessage())).doesNotContain("Public api is disabled");

            setSiteApi(false);
            MvcResult off = digest(() -> get("/api/v1.1/volumeControllers"));
            assertThat(off.getResponse().getStatus()).isEqualTo(404);
            assertThat(off.getResponse().getErrorMessage()).contains("Public api is disabled");
        } finally {
            setSiteApi(true);
        }
    }

    @Test
    void typeMismatchGivesErrorBody400() throws Exception {
        MvcResult result = mvc.perform(get("/webapi/v1/zones/not-a-number").header(HttpHeaders.AUTHORIZATION, bearer()))
                .andReturn();
        assertThat(result.getResponse().getStatus()).isEqualTo(400);
        JsonNode error = json.readTree(result.getResponse().getContentAsString()).path("error");
        assertThat(error.path("code").asInt()).isEqualTo(400);
        assertThat(error.path("message").asText()).isEqualTo("Illegal input paramater");
    }

    private void setSiteApi(boolean enabled) throws Exception {
        mvc.perform(patch("/webapi/v1/globalSettings/siteApi").header(HttpHeaders.AUTHORIZATION, bearer())
                .contentType("application/merge-patch+json").content("{\"enabled\":" + enabled + "}"));
    }
}
