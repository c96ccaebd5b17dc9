/*
 * Drives the web sink API for sinks made with newSpeaker and writes the engine's side of the data
 * directly through JDBC. The first test builds an input, a source and a sink_stat row by hand so
 * that the playing endpoint has something to report, then clears the source to bring back 404. The
 * other tests cover volume validation and unknown ids, and moving a sink between physical zones.
 * They also cover the zone-level batch calls that report successfulIds, the bulk unassign, and the
 * refusal of content zones. zonesOf reads assignments from aam_zone_sink and ids reads batch
 * responses.
 */
package com.dortedex.aam.admin.device;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.put;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.springframework.http.MediaType;

/**
 * Sinks: detail, what they play, volume; assignment to physical zones, single and batch.
 */
class SinkApiTest extends DeviceTestBase {

    /**
     * The trailing slash lets ids and sub-paths be appended directly, for example SINKS + sinkId +
     * "/volume".
     */
    private static final String SINKS = "/webapi/v1/sinks/";

    @Test
    void sinkIsReadWhatItPlaysShownAndItsVolumeSet() throws Exception {
        String name = "Kitchen " + UUID.randomUUID();
        int sinkId = newSpeaker(name);

        JsonNode sink = data(call(get(SINKS + sinkId), 200));
        // The sink made for a speaker is expected to be named after it with " sink" added, and to
        // start with no zones.
        assertThat(sink.path("name").asText()).isEqualTo(name + " sink");
        assertThat(sink.path("zones")).isEmpty();
        // No sink_stat row names a source yet, so playing is 404 rather than an empty answer.
        call(get(SINKS + sinkId + "/playing"), 404);

        // the engine reports that the sink plays a source
        Integer inputId = jdbc.queryForObject("insert into aam_dev_source_input (type, gain, micpower, bridge) "
                + "values (0, 0, false, false) returning id", Integer.class);
        // The source's category is the aam_category row of type 1, which playing later reports as
        // MUSIC. propid points at the input row inserted just before, which is why sourceType
        // comes back as INPUT.
        Integer sourceId = jdbc.queryForObject("insert into aam_dev_source (name, type, propid, categoryid) values (?, 0, ?, "
                + "(select id from aam_category where type = 1)) returning id", Integer.class, name + " input", inputId);
        // The gain -12 written here is what playing reports as finalVolume. It is kept apart from
        // the calibration volume set through the API next.
        jdbc.update("insert into aam_dev_sink_stat (sinkid, sourceid, gain) values (?, ?, -12)", sinkId, sourceId);

        // muted is sent as the string TRUE and comes back the same way. volume -10 is what playing
        // reports as calibrationVolume.
        call(put(SINKS + sinkId + "/volume").contentType(MediaType.APPLICATION_JSON)
                .content("{\"volume\":-10,\"muted\":\"TRUE\"}"), 204);
        JsonNode playing = data(call(get(SINKS + sinkId + "/playing"), 200));
        assertThat(playing.path("sourceId").asInt()).isEqualTo(sourceId);
        assertThat(playing.path("sourceName").asText()).isEqualTo(name + " input");
        assertThat(playing.path("sourceType").asText()).isEqualTo("INPUT");
        assertThat(playing.path("category").asText()).isEqualTo("MUSIC");
        assertThat(playing.path("calibrationVolume").asInt()).isEqualTo(-10);
        assertThat(playing.path("finalVolume").asInt()).isEqualTo(-12);
        assertThat(playing.path("muted").asText()).isEqualTo("TRUE");

        // Clearing sourceid, even with the row kept, is enough for playing to answer 404 again.
        jdbc.update("update aam_dev_sink_stat set sourceid = null where sinkid = ?", sinkId);
        call(get(SINKS + sinkId + "/playing"), 404);
    }

    @Test
    void sinkRequestsAreValidated() throws Exception {
        int sinkId = newSpeaker("Porch " + UUID.randomUUID());
        // -97 is refused while -10 and -1 are accepted in these tests, so -97 lies outside the
        // accepted volume range.
        call(put(SINKS + sinkId + "/volume").contentType(MediaType.APPLICATION_JSON).content("{\"volume\":-97}"), 400);
        // No sink has the id Integer.MAX_VALUE, so both the read and the volume update are 404
        // rather than 400.
        call(get(SINKS + Integer.MAX_VALUE), 404);
        call(put(SINKS + Integer.MAX_VALUE + "/volume").contentType(MediaType.APPLICATION_JSON)
                .content("{\"volume\":-1}"), 404);
    }

    @Test
    void sinksAreAssignedMovedAndUnassigned() throws Exception {
        String name = "Garden " + UUID.randomUUID();
        int sinkId = newSpeaker(name);
        int otherSinkId = newSpeaker(name + " 2");
        int north = createPhysicalZone(name + " north");
        int south = createPhysicalZone(name + " south");

        call(put(SINKS + sinkId + "/assignedzones/" + north), 204);
        assertThat(zonesOf(sinkId)).containsExactly(north);
        // a sink is in one physical zone: assigning it again moves it
        call(put(SINKS + sinkId + "/assignedzones/" + south), 204);
        // containsExactly over all rows for the sink shows the second PUT replaced the north row
        // instead of adding another.
        assertThat(zonesOf(sinkId)).containsExactly(south);
        JsonNode zone = data(call(get(SINKS + sinkId), 200)).path("zones").get(0);
        assertThat(zone.path("id").asInt()).isEqualTo(south);
        // The zone entry in the sink detail carries the zone id and a non-empty path.
        assertThat(zone.path("path")).isNotEmpty();

        // Removing an assignment the sink no longer has is 404, not a silent success.
        call(delete(SINKS + sinkId + "/assignedzones/" + north), 404);
        call(delete(SINKS + sinkId + "/assignedzones/" + south), 204);
        assertThat(zonesOf(sinkId)).isEmpty();

        // batches list the ids that went through
        JsonNode assigned = body(call(post("/webapi/v1/zones/" + north + "/sinksAssignment")
                .contentType(MediaType.APPLICATION_JSON)
                .content("{\"sinkIds\":[" + sinkId + "," + otherSinkId + "," + Integer.MAX_VALUE + "]}"), 200));
        // Of the three ids, only the two existing sinks are listed. The unknown id is left out
        // without failing the call, which still returns 200.
        assertThat(ids(assigned)).containsExactlyInAnyOrder(sinkId, otherSinkId);
        assertThat(zonesOf(sinkId)).containsExactly(north);
        JsonNode unassigned = body(call(post("/webapi/v1/zones/" + south + "/sinksUnassignment")
                .contentType(MediaType.APPLICATION_JSON).content("{\"sinkIds\":[" + sinkId + "]}"), 200));
        // sinkId is in north, not south, so unassigning it from south succeeds with 200 but lists
        // no ids.
        assertThat(ids(unassigned)).isEmpty();
        unassigned = body(call(post("/webapi/v1/zones/" + north + "/sinksUnassignment")
                .contentType(MediaType.APPLICATION_JSON).content("{\"sinkIds\":[" + sinkId + "]}"), 200));
        assertThat(ids(unassigned)).containsExactly(sinkId);

        // bulk unassign from any zone, unknown ids skipped
        call(post(SINKS + "unassign").contentType(MediaType.APPLICATION_JSON)
                .content("{\"sinkIds\":[" + otherSinkId + "," + Integer.MAX_VALUE + "]}"), 204);
        // The bulk unassign names no zone yet takes otherSinkId out of north, and the unknown id
        // does not change the 204.
        assertThat(zonesOf(otherSinkId)).isEmpty();
    }

    @Test
    void sinksGoOnlyIntoExistingPhysicalZones() throws Exception {
        int sinkId = newSpeaker("Attic " + UUID.randomUUID());
        // Zones are created with a type parameter. A CONTENT zone is made here so that the
        // assignment below hits a zone of the wrong type.
        int contentZone = data(call(post("/webapi/v1/zones").param("type", "CONTENT")
                .contentType(MediaType.APPLICATION_JSON).content("{\"name\":\"Attic " + UUID.randomUUID() + "\"}"), 201))
                .path("id").asInt();
        // The zone exists but is not physical, so the answer is 400 with a message key, not 404.
        assertThat(error(call(put(SINKS + sinkId + "/assignedzones/" + contentZone), 400)).path("messageKey").asText())
                .isEqualTo("AXIS_AAM_ZONE_TYPE_INVALID");
        call(put(SINKS + sinkId + "/assignedzones/" + Integer.MAX_VALUE), 404);
        // An unknown sink is 404 even when the target zone is a real physical zone.
        call(put(SINKS + Integer.MAX_VALUE + "/assignedzones/" + createPhysicalZone("Attic " + UUID.randomUUID())),
                404);
        // None of the refused calls left an assignment row behind.
        assertThat(zonesOf(sinkId)).isEmpty();
    }

    /**
     * Ordering by the row id keeps the list stable, so containsExactly checks both which zones
     * exist and how many rows there are.
     */
    private List<Integer> zonesOf(int sinkId) {
        return jdbc.queryForList("select zoneid from aam_zone_sink where sinkid = ? order by id", Integer.class, sinkId);
    }

    /**
     * Jackson's path gives a missing node when successfulIds is absent, and forEach over it adds
     * nothing, so the result is then an empty list.
     */
    private static List<Integer> ids(JsonNode batch) {
        List<Integer> ids = new ArrayList<>();
        batch.path("successfulIds").forEach(id -> ids.add(id.asInt()));
        return ids;
    }
}
