/*
 * Shared helpers for the operational API tests. Each test first turns the site API on, then sends
 * MockMvc requests through api, which signs them with digest, asserts the status and parses the
 * body. The other helpers read the root zone id and insert library items and device sinks with
 * plain SQL, so tests can refer to them by id.
 */
package com.dortedex.aam.admin.operationalapi;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import com.dortedex.aam.admin.ApiTestBase;
import com.fasterxml.jackson.databind.JsonNode;

import java.util.UUID;
import java.util.function.Supplier;

import org.junit.jupiter.api.BeforeEach;
import org.springframework.http.MediaType;
import org.springframework.test.web.servlet.MvcResult;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

/**
 * The operational API is reached with HTTP digest as the site API user, while the site API is on.
 * Rows that the engine or the library watcher would write are inserted here as they would.
 */
abstract class OperationalApiTestBase extends ApiTestBase {

    /**
     * Runs before every test, so each test starts with the site API on whatever the test order.
     */
    @BeforeEach
    void siteApiOn() throws Exception {
        enableSiteApi();
    }

    /**
     * Sends the request with digest, checks the status and gives the body (null when empty).
     */
    protected JsonNode api(int status, Supplier<MockHttpServletRequestBuilder> request) throws Exception {
        // The body is the assertion message, so a wrong status shows the server's error text. An
        // empty body gives null, so only statuses that return content may be read further.
        MvcResult result = digest(request);
        String body = result.getResponse().getContentAsString();
        assertEquals(status, result.getResponse().getStatus(), body);
        return body.isEmpty() ? null : json.readTree(body);
    }

    protected static Supplier<MockHttpServletRequestBuilder> postJson(String uri, String body) {
        // Each call of the supplier builds a fresh request from the same URI and JSON text.
        return () -> post(uri).contentType(MediaType.APPLICATION_JSON).content(body);
    }

    protected int rootZoneId() {
        // The lowest id among zones of type 0.
        return jdbc.queryForObject("select min(id) from aam_zone where type = 0", Integer.class);
    }

    /**
     * A file of the first library, as the library watcher records it.
     */
    protected int libraryItem(String path) {
        // Uses the lowest library id and a fixed duration of 35613, which the audio file service
        // reports as a length of 35.613.
        return jdbc.queryForObject("insert into aam_library_item (libraryid, path, duration) "
                + "select min(id), ?, 35613 from aam_library returning id", Integer.class, path);
    }

    /**
     * A discovered device with one sink; gives the sink id.
     */
    protected int deviceSink(String name) {
        // The first 12 characters of a random UUID (including one dash) become the device's
        // stringid, so every call makes a new device.
        String mac = UUID.randomUUID().toString().substring(0, 12);
        Integer devId = jdbc.queryForObject("insert into aam_dev (name, stringid) values (?, ?) returning id",
                Integer.class, name, mac);
        return jdbc.queryForObject("insert into aam_dev_sink (devid, name) values (?, 'out') returning id",
                Integer.class, devId);
    }

    protected static String unique(String prefix) {
        // The prefix, a dash and a full random UUID, for example play-<uuid>.
        return prefix + "-" + UUID.randomUUID();
    }
}
