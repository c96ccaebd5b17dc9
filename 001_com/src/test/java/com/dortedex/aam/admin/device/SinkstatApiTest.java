/*
 * Writes a sink_stat row by hand, as the engine would, then reads it through the list and single
 * endpoints. It clears counters with merge patches, first for one sink and then through the
 * collection path. A sink without a stat row is 404 for both reading and resetting.
 */
package com.dortedex.aam.admin.device;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.patch;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.Test;

/**
 * Sink statistics: the engine writes them, the web API reads them and resets counters.
 */
class SinkstatApiTest extends DeviceTestBase {

    private static final String SINKSTATS = "/webapi/v1/sinkstats";
    private static final String MERGE_PATCH = "application/merge-patch+json";

    @Test
    void statisticsAreReadAndReset() throws Exception {
        int sinkId = newSpeaker("Stats " + UUID.randomUUID());
        // lost 5, rx 10 and underrun 3 are distinct so each reset can be told apart. stream_type 2
        // is read back as MCAST.
        jdbc.update("insert into aam_dev_sink_stat (sinkid, ipaddr, lost, rx, underrun, stream_type) "
                + "values (?, '239.0.0.1:5004', 5, 10, 3, 2)", sinkId);

        JsonNode all = data(call(get(SINKSTATS), 200)).path("items");
        List<Integer> sinkIds = new ArrayList<>();
        // The list can also hold other tests' sinks, so only membership is checked. List items
        // name the field sinkid, all lower case.
        all.forEach(stat -> sinkIds.add(stat.path("sinkid").asInt()));
        assertThat(sinkIds).contains(sinkId);

        JsonNode stat = data(call(get(SINKSTATS + "/" + sinkId), 200));
        assertThat(stat.path("lost").asInt()).isEqualTo(5);
        assertThat(stat.path("streamType").asText()).isEqualTo("MCAST");

        // resetLost clears lost alone, which is why rx is still 10 afterwards.
        call(patch(SINKSTATS + "/" + sinkId).contentType(MERGE_PATCH).content("{\"resetLost\":true}"), 204);
        stat = data(call(get(SINKSTATS + "/" + sinkId), 200));
        assertThat(stat.path("lost").asInt()).isZero();
        assertThat(stat.path("rx").asInt()).isEqualTo(10);

        // The patch on the collection path names no sink, yet this sink's rx and underrun both
        // drop to zero.
        call(patch(SINKSTATS).contentType(MERGE_PATCH).content("{\"resetRx\":true,\"resetUnderrun\":true}"), 204);
        stat = data(call(get(SINKSTATS + "/" + sinkId), 200));
        assertThat(stat.path("rx").asInt()).isZero();
        assertThat(stat.path("underrun").asInt()).isZero();
    }

    @Test
    void sinkWithoutStatisticsIsNotFound() throws Exception {
        int sinkId = newSpeaker("No stats " + UUID.randomUUID());
        call(get(SINKSTATS + "/" + sinkId), 404);
        // Resetting counters of a sink that has no stat row is also 404.
        call(patch(SINKSTATS + "/" + sinkId).contentType(MERGE_PATCH).content("{\"resetLost\":true}"), 404);
    }
}
