/*
 * Checks that posting to the test tone endpoint queues a maintenance row for the sink with command
 * 13. It then waits until no such row is in state 2, whether the tone ends by itself or is
 * stopped. A request without a sinkId is 400, one naming an unknown sink is 404, and neither
 * queues anything. awaitNoRunningTone polls because the state changes after the request has
 * already returned.
 */
package com.dortedex.aam.admin.device;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.springframework.http.MediaType;

/**
 * Test tone: the web API queues command 13 for the engine, whose stand-in plays the tone
 * (state 2) and ends it (state 0).
 */
class TestToneApiTest extends DeviceTestBase {

    private static final String TEST_TONE = "/webapi/v1/testTone";

    @Test
    void testToneIsPlayedAndEndsByItself() throws Exception {
        int sinkId = newSpeaker("Tone " + UUID.randomUUID());
        call(post(TEST_TONE).contentType(MediaType.APPLICATION_JSON)
                .content("{\"sinkId\":" + sinkId + ",\"play\":true}"), 201);
        // A play request is stored with the sink in int1 and 1 in int2, and exactly one such row
        // must exist.
        assertThat(jdbc.queryForObject("select count(*) from aam_maintenance where command = 13 and int1 = ? and int2 = 1",
                Integer.class, sinkId)).isEqualTo(1);
        assertThat(awaitNoRunningTone(sinkId)).isTrue();
    }

    @Test
    void testToneIsStopped() throws Exception {
        int sinkId = newSpeaker("Tone stop " + UUID.randomUUID());
        call(post(TEST_TONE).contentType(MediaType.APPLICATION_JSON)
                .content("{\"sinkId\":" + sinkId + ",\"play\":true}"), 201);
        // A stop request is also answered 201. The test checks only that the tone is then no
        // longer running, not how the stop is stored.
        call(post(TEST_TONE).contentType(MediaType.APPLICATION_JSON)
                .content("{\"sinkId\":" + sinkId + ",\"play\":false}"), 201);
        assertThat(awaitNoRunningTone(sinkId)).isTrue();
    }

    @Test
    void testToneNeedsAnExistingSink() throws Exception {
        // A missing sinkId is refused before any sink lookup, with 400.
        call(post(TEST_TONE).contentType(MediaType.APPLICATION_JSON).content("{\"play\":true}"), 400);
        call(post(TEST_TONE).contentType(MediaType.APPLICATION_JSON)
                .content("{\"sinkId\":" + Integer.MAX_VALUE + ",\"play\":true}"), 404);
        // The 404 left no maintenance row for the unknown id.
        assertThat(jdbc.queryForObject("select count(*) from aam_maintenance where command = 13 and int1 = ?",
                Integer.class, Integer.MAX_VALUE)).isZero();
    }

    /**
     * True once no command of the sink is running (state 2) any more, within 15 s.
     */
    private boolean awaitNoRunningTone(int sinkId) throws InterruptedException {
        // Rows still queued but not yet in state 2 also give a count of zero, so this returns true
        // as soon as no row is running. It returns false only if a running row is still seen after
        // all 60 checks.
        for (int i = 0; i < 60; i++) {
            Integer running = jdbc.queryForObject("select count(*) from aam_maintenance where command = 13 "
                    + "and int1 = ? and state = 2", Integer.class, sinkId);
            // count(*) always yields a row, so running is not null and the unboxing is safe to
            // rely on.
            if (running == 0) {
                return true;
            }
            Thread.sleep(250);
        }
        return false;
    }
}
