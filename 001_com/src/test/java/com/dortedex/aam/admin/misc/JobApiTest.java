/*
 * Tests the jobs endpoints through MockMvc with the base class's bearer token. create posts a raw
 * JSON body, and the tests read the returned id to read and cancel that job. They cover the fields
 * the server sets itself on creation, the cancel transition and the 404, 409 and 400 refusals.
 */
package com.dortedex.aam.admin.misc;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.dortedex.aam.admin.ApiTestBase;
import com.fasterxml.jackson.databind.JsonNode;

import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.test.web.servlet.ResultActions;

/**
 * Asynchronous jobs: create, read and cancel, and the refusals.
 */
class JobApiTest extends ApiTestBase {

    private static final String URL = "/webapi/v1/jobs";

    @Test
    void jobIsCreatedReadAndCancelled() throws Exception {
        // A random operation name ties the read-back to this job.
        String operation = "export-" + UUID.randomUUID();
        // The body asks for status CANCELLED and active false, but the created job comes back
        // PENDING and active, so the server sets those fields itself.
        String body = create("{\"operation\":\"" + operation + "\",\"requestInfo\":{\"zoneId\":5},\"expireIn\":\"2030-01-01T00:00:00\","
                + "\"locks\":[\"zones\"],\"status\":\"CANCELLED\",\"active\":false}")
                .andExpect(status().isCreated())
                .andReturn().getResponse().getContentAsString();
        JsonNode job = json.readTree(body).path("data");
        assertThat(job.path("status").asText()).isEqualTo("PENDING");
        assertThat(job.path("active").asBoolean()).isTrue();
        assertThat(job.path("requestInfo").path("zoneId").asInt()).isEqualTo(5);
        assertThat(job.path("expireIn").asText()).isEqualTo("2030-01-01T00:00:00");
        // The job id is read as text and used in the read and cancel URLs below.
        String id = job.path("id").asText();

        mvc.perform(get(URL + "/" + id).header(HttpHeaders.AUTHORIZATION, bearer()))
                .andExpect(status().isOk())
                .andExpect(jsonPath("$.data.operation").value(operation))
                .andExpect(jsonPath("$.data.locks[0]").value("zones"));

        // Cancelling sets the status to CANCELLED, active to false and cancel to true in one
        // response.
        mvc.perform(post(URL + "/" + id + "/cancel").header(HttpHeaders.AUTHORIZATION, bearer()))
                .andExpect(status().isOk())
                .andExpect(jsonPath("$.data.status").value("CANCELLED"))
                .andExpect(jsonPath("$.data.active").value(false))
                .andExpect(jsonPath("$.data.cancel").value(true));
    }

    @Test
    void unknownFinishedAndIncompleteJobsAreRefused() throws Exception {
        // Random UUIDs serve as ids of jobs that do not exist, for both read and cancel.
        mvc.perform(get(URL + "/" + UUID.randomUUID()).header(HttpHeaders.AUTHORIZATION, bearer()))
                .andExpect(status().isNotFound());
        mvc.perform(post(URL + "/" + UUID.randomUUID() + "/cancel").header(HttpHeaders.AUTHORIZATION, bearer()))
                .andExpect(status().isNotFound());

        String body = create("{\"operation\":\"once\"}").andExpect(status().isCreated()).andReturn().getResponse().getContentAsString();
        String id = json.readTree(body).path("data").path("id").asText();
        mvc.perform(post(URL + "/" + id + "/cancel").header(HttpHeaders.AUTHORIZATION, bearer())).andExpect(status().isOk());
        // A job that is already cancelled cannot be cancelled again: 409.
        mvc.perform(post(URL + "/" + id + "/cancel").header(HttpHeaders.AUTHORIZATION, bearer())).andExpect(status().isConflict());

        // Without an operation the request fails with 400, and the first error points at that
        // field.
        create("{\"requestInfo\":{}}")
                .andExpect(status().isBadRequest())
                .andExpect(jsonPath("$.error.errors[0].location").value("operation"));
        // An expireIn that cannot be parsed as a date-time is refused the same way, pointing at
        // expireIn.
        create("{\"operation\":\"x\",\"expireIn\":\"tomorrow\"}")
                .andExpect(status().isBadRequest())
                .andExpect(jsonPath("$.error.errors[0].location").value("expireIn"));
    }

    /**
     * Posts the body as JSON with the bearer token and leaves the expectations to the caller.
     */
    private ResultActions create(String body) throws Exception {
        return mvc.perform(post(URL).header(HttpHeaders.AUTHORIZATION, bearer())
                .contentType(MediaType.APPLICATION_JSON).content(body));
    }
}
