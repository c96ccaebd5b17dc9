/*
 * Checks that changes made in the database or through the operational API reach a STOMP client
 * subscribed with digest credentials to the operational topics. Each test subscribes first and
 * then makes its change, either as JDBC inserts or as a digest-signed request. It then waits for
 * the notification item that carries the new object's id. The last test instead changes the site
 * API user through the admin web API. It expects the subscribed session to be closed, and it
 * restores the user even when that check fails.
 */
package com.dortedex.aam.admin.notification;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.patch;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.concurrent.BlockingQueue;

import org.junit.jupiter.api.Test;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;

/**
 * Topics of the operational API: the site API user, signed in with digest on
 * /api/v1.1/notifications, gets the notification item of the changed object.
 */
class OperationalTopicNotificationTest extends TopicTestBase {

    @Test
    void audioFileRecordedByTheLibraryScanIsPushed() throws Exception {
        BlockingQueue<JsonNode> messages = subscribeWithDigest("/topic/audiofiles");
        // The item goes into the library with the lowest id under a fresh file name, with a stored
        // duration of 35613.
        int id = jdbc.queryForObject("insert into aam_library_item (libraryid, path, duration) "
                + "select min(id), ?, 35613 from aam_library returning id", Integer.class, "n17-" + unique() + ".mp3");
        // The pushed length must be 35.613, so 35613 is expected to come out divided by 1000.
        assertThat(awaitItem(messages, "id", id).path("data").path("length").asDouble()).isEqualTo(35.613);
    }

    @Test
    void newAudioSessionIsPushed() throws Exception {
        BlockingQueue<JsonNode> messages = subscribeWithDigest("/topic/audiosessions");
        // The session targets the root zone, written as zon_ followed by its id; the id in the
        // response body is the key the pushed item is matched on.
        String id = json.readTree(digest(() -> post("/api/v1.1/audioSessions").contentType(MediaType.APPLICATION_JSON)
                .content("{\"type\":\"HTTP\",\"targets\":[\"zon_" + rootZoneId() + "\"]}"))
                .getResponse().getContentAsString()).path("id").asText();
        assertThat(awaitItem(messages, "id", id).path("action").asText()).isEqualTo("added");
    }

    @Test
    void sinkOfANewDeviceIsPushedAsTarget() throws Exception {
        BlockingQueue<JsonNode> messages = subscribeWithDigest("/topic/targets");
        int devId = jdbc.queryForObject("insert into aam_dev (name, stringid) values ('n19 target', ?) returning id",
                Integer.class, unique());
        int sinkId = jdbc.queryForObject("insert into aam_dev_sink (devid, name) values (?, 'out') returning id",
                Integer.class, devId);
        // A sink is announced on the targets topic under the sink id prefixed with dev_; finding
        // that item is the whole check, with no further assertion.
        awaitItem(messages, "id", "dev_" + sinkId);
    }

    @Test
    void volumeControllerChangedThroughTheApiIsPushed() throws Exception {
        // The zone, its prop, its per-category volumes and its binding to the root zone are all
        // written before subscribing, so only the PATCH below is expected to give the matching
        // item.
        int zoneId = jdbc.queryForObject("insert into aam_zone (siteid, type, name) select min(id), 2, ? from aam_site "
                + "returning id", Integer.class, "n20 " + unique());
        int propId = jdbc.queryForObject("insert into aam_prop (objecttype, objectid, enable, mute, muteenable) "
                + "values (2, ?, -1, -1, true) returning id", Integer.class, zoneId);
        jdbc.update("insert into aam_prop_category (propid, categoryid, volume, defvolume, minvolume, maxvolume, mute) "
                + "select ?, c.id, -500, 0, -2000, 1000, 0 from aam_category c where c.type = 1", propId);
        jdbc.update("insert into aam_zone_bind (zoneid, childid) values (?, ?)", zoneId, rootZoneId());
        BlockingQueue<JsonNode> messages = subscribeWithDigest("/topic/volumecontrollers");
        // The offset -3.5 is sent through the operational API and must come back unchanged in the
        // item's data.
        digest(() -> patch("/api/v1.1/volumeControllers/" + zoneId).contentType(MediaType.APPLICATION_JSON)
                .content("{\"volumeOffset\":-3.5}"));
        assertThat(awaitItem(messages, "id", zoneId).path("data").path("volumeOffset").asDouble()).isEqualTo(-3.5);
    }

    @Test
    void changingTheSiteApiUserClosesItsSessions() throws Exception {
        // The subscription only opens the digest session that the change below should close; its
        // queue is not read.
        subscribeWithDigest("/topic/audiosessions");
        try {
            mvc.perform(patch("/webapi/v1/globalSettings/siteApi").header(HttpHeaders.AUTHORIZATION, bearer())
                    .contentType("application/merge-patch+json")
                    .content("{\"username\":\"g6-" + unique() + "\",\"password\":\"" + API_PASSWORD + "\"}"));
            // Polls every 50 ms for up to 10 seconds for the server to close the session after the
            // site API user changes; the assertion then fails if it is still open.
            long end = System.currentTimeMillis() + 10_000;
            while (session.isConnected() && System.currentTimeMillis() < end) {
                Thread.sleep(50);
            }
            assertThat(session.isConnected()).isFalse();
        } finally {
            // Runs enableSiteApi even when the assertion fails, so the changed user does not
            // outlive this test.
            enableSiteApi();
        }
    }

    /**
     * The root zone is taken as the zone of type 0 with the lowest id.
     */
    private int rootZoneId() {
        return jdbc.queryForObject("select min(id) from aam_zone where type = 0", Integer.class);
    }
}
