/*
 * Tests the events endpoint, which lists the occurrences expanded from a scheduler in a from/to
 * window. It covers filtering by zone, source and category, the inclusive or exclusive upper
 * bound, the exception flag that marks an edited occurrence, and editing, restoring and deleting
 * single occurrences with merge-patch requests. Each test builds its own zone, source and
 * scheduler under unique names. It waits with awaitEvents until the occurrences exist before
 * reading them. The private helpers add a window from today to five days later and unwrap the
 * items list or the hasException flag.
 */
package com.dortedex.aam.admin.scheduler;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.patch;

import com.fasterxml.jackson.databind.JsonNode;

import java.time.LocalDate;

import org.junit.jupiter.api.Test;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

/**
 * Calendar events: the occurrences the engine expands a scheduler into, their
 * exceptions, and editing or deleting one occurrence.
 */
class EventApiTest extends SchedulerTestBase {

    /**
     * PATCH bodies are sent with this content type, so the server treats them as JSON merge
     * patches.
     */
    private static final String MERGE_PATCH = "application/merge-patch+json";

    @Test
    void schedulerShowsAsEventsFilteredByZoneSourceAndCategory() throws Exception {
        String name = "Evening " + unique();
        int zoneId = createZone("CONTENT", name + " zone");
        int sourceId = createSource(name + " music", "MUSIC");
        // Every second day at 23:00–23:30, ending after two occurrences. The occurrences therefore
        // fall on today and on today plus 2, and a five-day window holds both.
        int schedulerId = createScheduler(scheduler(zoneId, "MUSIC", name, sourceId,
                "\"specificTimes\":[{\"startTime\":\"23:00\",\"endTime\":\"23:30\"}],\"repeatType\":\"DAY\","
                        + "\"dailyRecurrencesType\":\"DAYS\",\"dayEvery\":2,\"endOnType\":\"END_BY_OCCURENCIES\","
                        + "\"maxOccurencies\":2"));

        JsonNode events = awaitEvents(zoneId, 5, 2);
        assertThat(events).hasSize(2);
        JsonNode first = events.get(0);
        assertThat(first.path("schedulerId").asInt()).isEqualTo(schedulerId);
        assertThat(first.path("name").asText()).isEqualTo(name);
        assertThat(first.path("from").asText()).isEqualTo(LocalDate.now() + "T23:00");
        assertThat(first.path("to").asText()).isEqualTo(LocalDate.now() + "T23:30");
        assertThat(first.path("zoneId").asInt()).isEqualTo(zoneId);
        assertThat(first.path("category").asText()).isEqualTo("MUSIC");
        assertThat(first.path("sources").get(0).path("sourceId").asInt()).isEqualTo(sourceId);
        assertThat(first.path("colorId").asInt()).isEqualTo(colourId());
        assertThat(first.path("exception").asBoolean()).isFalse();
        assertThat(first.path("singleEvent").asBoolean()).isFalse();
        // The second occurrence is two days after the first because dayEvery is 2.
        assertThat(events.get(1).path("from").asText()).isEqualTo(LocalDate.now().plusDays(2) + "T23:00");

        // The same window filtered by source alone finds both occurrences. The zone filter
        // combined with ANNOUNCEMENT finds none, because the scheduler is MUSIC. A new zone
        // without a scheduler also finds none.
        assertThat(items(window(get(EVENTS)).param("sourceId", String.valueOf(sourceId)))).hasSize(2);
        assertThat(items(window(get(EVENTS)).param("zoneId", String.valueOf(zoneId)).param("category", "ANNOUNCEMENT")))
                .isEmpty();
        int otherZoneId = createZone("CONTENT", name + " other zone");
        assertThat(items(window(get(EVENTS)).param("zoneId", String.valueOf(otherZoneId)))).isEmpty();
        // to is included unless toExcluding
        String start = LocalDate.now() + "T23:00";
        // With to set exactly at the first start, today at 23:00, that occurrence still counts and
        // the result has 1 item. Adding toExcluding drops it and the result is empty.
        assertThat(items(get(EVENTS).param("sourceId", String.valueOf(sourceId)).param("from", LocalDate.now() + "T00:00")
                .param("to", start))).hasSize(1);
        assertThat(items(get(EVENTS).param("sourceId", String.valueOf(sourceId)).param("from", LocalDate.now() + "T00:00")
                .param("to", start).param("toExcluding", "true"))).isEmpty();
    }

    @Test
    void exceptionFlagTellsWhetherAnOccurrenceWasEdited() throws Exception {
        String name = "Flag " + unique();
        int zoneId = createZone("CONTENT", name + " zone");
        int sourceId = createSource(name + " music", "MUSIC");
        // Daily 21:00–22:00 with two occurrences, today and tomorrow, so a three-day window in
        // awaitEvents covers both.
        int schedulerId = createScheduler(scheduler(zoneId, "MUSIC", name, sourceId,
                "\"specificTimes\":[{\"startTime\":\"21:00\",\"endTime\":\"22:00\"}],\"repeatType\":\"DAY\","
                        + "\"dailyRecurrencesType\":\"DAYS\",\"dayEvery\":1,\"endOnType\":\"END_BY_OCCURENCIES\","
                        + "\"maxOccurencies\":2"));
        JsonNode events = awaitEvents(zoneId, 3, 2);
        assertThat(hasException(schedulerId)).isFalse();

        JsonNode second = events.get(1);
        // Moving tomorrow's occurrence to 21:30 with its name and colour changed turns it into an
        // exception of the scheduler.
        call(patch(EVENTS + "/" + second.path("id").asInt()).contentType(MERGE_PATCH).content("{\"name\":\"" + name
                + " moved\",\"from\":\"" + LocalDate.now().plusDays(1) + "T21:30\",\"to\":\"" + LocalDate.now().plusDays(1)
                + "T22:00\",\"colorId\":" + colourId() + "}"), 204);

        assertThat(hasException(schedulerId)).isTrue();
        // Querying by zone instead of scheduler over the same window also reports the exception.
        assertThat(data(call(window(get(EVENTS + "/exception")).param("zoneId", String.valueOf(zoneId)), 200))
                .path("hasException").asBoolean()).isTrue();
        // the edited occurrence lies on the second day only
        assertThat(data(call(get(EVENTS + "/exception").param("schedulerId", String.valueOf(schedulerId))
                .param("from", LocalDate.now() + "T00:00").param("to", LocalDate.now() + "T23:59"), 200))
                .path("hasException").asBoolean()).isFalse();
        // For a scheduler id that does not exist the answer is 404, not a false flag.
        call(get(EVENTS + "/exception").param("schedulerId", String.valueOf(Integer.MAX_VALUE)), 404);
    }

    @Test
    void singleOccurrenceIsEditedRestoredAndDeleted() throws Exception {
        String name = "Edited " + unique();
        int zoneId = createZone("CONTENT", name + " zone");
        int sourceId = createSource(name + " music", "MUSIC");
        // Daily 20:00–20:30, twice: firstId is today's occurrence and secondId is tomorrow's.
        int schedulerId = createScheduler(scheduler(zoneId, "MUSIC", name, sourceId,
                "\"specificTimes\":[{\"startTime\":\"20:00\",\"endTime\":\"20:30\"}],\"repeatType\":\"DAY\","
                        + "\"dailyRecurrencesType\":\"DAYS\",\"dayEvery\":1,\"endOnType\":\"END_BY_OCCURENCIES\","
                        + "\"maxOccurencies\":2"));
        JsonNode events = awaitEvents(zoneId, 3, 2);
        int firstId = events.get(0).path("id").asInt();
        int secondId = events.get(1).path("id").asInt();
        String day = LocalDate.now().plusDays(1).toString();
        // The highest colour id is sent as the edited colour and is checked on the exception
        // below.
        int otherColour = jdbc.queryForObject("select max(id) from aam_colour", Integer.class);

        // an edit makes an exception in place of the occurrence
        call(patch(EVENTS + "/" + secondId).contentType(MERGE_PATCH).content("{\"name\":\"" + name + " late\",\"from\":\""
                + day + "T21:00\",\"to\":\"" + day + "T21:45\",\"colorId\":" + otherColour + "}"), 204);
        // The edit replaces the occurrence with a new event, so the second item now has a
        // different id than secondId.
        events = awaitEvents(zoneId, 3, 2);
        JsonNode edited = events.get(1);
        assertThat(edited.path("id").asInt()).isNotEqualTo(secondId);
        assertThat(edited.path("name").asText()).isEqualTo(name + " late");
        assertThat(edited.path("from").asText()).isEqualTo(day + "T21:00");
        assertThat(edited.path("to").asText()).isEqualTo(day + "T21:45");
        assertThat(edited.path("colorId").asInt()).isEqualTo(otherColour);
        assertThat(edited.path("exception").asBoolean()).isTrue();

        // editing it back to the original restores the original occurrence
        call(patch(EVENTS + "/" + edited.path("id").asInt()).contentType(MERGE_PATCH).content("{\"name\":\"" + name
                + "\",\"from\":\"" + day + "T20:00\",\"to\":\"" + day + "T20:30\",\"colorId\":" + colourId() + "}"), 204);
        // Sending the original name, times and colour back removes the exception, and the
        // occurrence returns with secondId and the exception flag false.
        events = awaitEvents(zoneId, 3, 2);
        assertThat(events.get(1).path("id").asInt()).isEqualTo(secondId);
        assertThat(events.get(1).path("exception").asBoolean()).isFalse();

        // an end before the start and an unknown event are refused
        call(patch(EVENTS + "/" + firstId).contentType(MERGE_PATCH).content("{\"name\":\"" + name + "\",\"from\":\""
                + day + "T20:00\",\"to\":\"" + day + "T19:00\",\"colorId\":" + colourId() + "}"), 400);
        // Deleting an event id that does not exist gives 404.
        call(delete(EVENTS + "/" + Integer.MAX_VALUE), 404);

        // deleting occurrences; with the last one the scheduler goes too
        call(delete(EVENTS + "/" + firstId), 204);
        // After the first occurrence is deleted, only secondId remains in the window.
        assertThat(items(window(get(EVENTS)).param("zoneId", String.valueOf(zoneId))))
                .extracting(event -> event.path("id").asInt()).containsExactly(secondId);
        call(delete(EVENTS + "/" + secondId), 204);
        // The scheduler was removed together with its last occurrence, so reading it gives 404.
        call(get(SCHEDULERS + "/" + schedulerId), 404);
    }

    private MockHttpServletRequestBuilder window(MockHttpServletRequestBuilder request) {
        // From today's midnight to midnight five days later, which covers every scheduler built in
        // these tests.
        return request.param("from", LocalDate.now() + "T00:00").param("to", LocalDate.now().plusDays(5) + "T00:00");
    }

    private JsonNode items(MockHttpServletRequestBuilder request) throws Exception {
        return data(call(request, 200)).path("items");
    }

    private boolean hasException(int schedulerId) throws Exception {
        // True if the scheduler has at least one edited occurrence inside the five-day window.
        return data(call(window(get(EVENTS + "/exception")).param("schedulerId", String.valueOf(schedulerId)), 200))
                .path("hasException").asBoolean();
    }
}
