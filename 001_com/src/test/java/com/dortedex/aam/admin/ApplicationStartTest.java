package com.dortedex.aam.admin;

import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import org.junit.jupiter.api.Test;

/**
 * The whole program starts against PostgreSQL and serves its OpenAPI document.
 */
class ApplicationStartTest extends ApiTestBase {

    @Test
    void startsAndServesOpenApiDocument() throws Exception {
        mvc.perform(get("/v3/api-docs/OpAPI v1.1"))
                .andExpect(status().isOk())
                .andExpect(jsonPath("$.openapi").exists());
    }
}
