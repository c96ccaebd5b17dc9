/*
 * Provides the helpers the scheduler tests share. They create zones and sources with POST requests
 * and return the new ids, wait until the engine has expanded a scheduler into calendar events, and
 * make a short random suffix for names. The events wait polls the events endpoint over a window
 * starting at today's midnight, so each test passes enough days to cover the occurrences it
 * expects.
 */
package com.dortedex.aam.admin.scheduler;

import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import com.dortedex.aam.admin.ApiTestBase;
import com.fasterxml.jackson.databind.JsonNode;

import java.time.LocalDate;
import java.util.UUID;

import org.springframework.http.MediaType;

/**
 * Content zones, sources and schedulers made through the web API, and the calendar events the
 * engine (its stand-in) expands them into.
 */
abstract class SchedulerTestBase extends ApiTestBase {

    protected static final String SCHEDULERS = "/webapi/v1/schedulers";
    protected static final String EVENTS = "/webapi/v1/events";

    protected int createZone(String type, String name) throws Exception {
        // The zone type is sent as a query parameter and the name in the JSON body. A 201 reply is
        // expected, and the id is read from its data.
        return data(call(post("/webapi/v1/zones").param("type", type).contentType(MediaType.APPLICATION_JSON)
                .content("{\"name\":\"" + name + "\"}"), 201)).path("id").asInt();
    }

    /**
     * An empty playlist source of the category.
     */
    protected int createSource(String name, String category) throws Exception {
        // The playlist has no items, with shuffle and repeat off. The category decides whether the
        // source can serve MUSIC or ANNOUNCEMENT schedulers.
        return data(call(post("/webapi/v1/sources").contentType(MediaType.APPLICATION_JSON)
                .content("{\"name\":\"" + name + "\",\"sourceType\":\"PLAYLIST\",\"category\":\"" + category + "\","
                        + "\"playlist\":{\"shuffle\":false,\"repeat\":false,\"items\":[]}}"), 201)).path("id").asInt();
    }

    /**
     * The events of the zone from today to the given number of days later, once the engine has
     * expanded at least count of them (10 s at most).
     */
    protected JsonNode awaitEvents(int zoneId, int days, int count) throws Exception {
        // Up to 50 polls, 200 ms apart. If count is never reached, the last list is returned, and
        // the caller's own assertions fail on it.
        JsonNode items = null;
        for (int attempt = 0; attempt < 50; attempt++) {
            // The window runs from today's midnight to midnight `days` days later; for example,
            // days 3 covers today, tomorrow and the day after.
            items = data(call(get(EVENTS).param("zoneId", String.valueOf(zoneId))
                    .param("from", LocalDate.now().atStartOfDay().toString())
                    .param("to", LocalDate.now().plusDays(days).atStartOfDay().toString()), 200)).path("items");
            if (items.size() >= count) {
                return items;
            }
            Thread.sleep(200);
        }
        return items;
    }

    protected static String unique() {
        // The 32 hex digits of a random UUID without hyphens are cut to the first 12.
        return UUID.randomUUID().toString().replace("-", "").substring(0, 12);
    }
}
