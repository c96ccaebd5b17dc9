/*
 * Drives the audio session endpoints of the operational API through MockMvc with digest, using api
 * and postJson from OperationalApiTestBase. It checks the effects both in the responses and
 * directly in the database through jdbc. Sessions target the root zone or a device sink inserted
 * as the engine would insert it, and files are inserted as library items. Engine status rows are
 * written by hand to see what the status endpoint reads back. Some reads go through the v1.0 path
 * while writes use v1.1, so both versions are exercised on the same rows.
 */
package com.dortedex.aam.admin.operationalapi;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.List;

import org.junit.jupiter.api.Test;
import org.springframework.test.web.servlet.MvcResult;

/**
 * Audio sessions of the operational API.
 */
class AudioSessionsApiTest extends OperationalApiTestBase {

    private static final String SESSIONS = "/api/v1.1/audioSessions";

    /**
     * Returns the id from the creation response as text; callers append it to URLs and parse it
     * for SQL.
     */
    private String createHttpSession(String target) throws Exception {
        JsonNode created = api(200, postJson(SESSIONS, "{\"type\":\"HTTP\",\"targets\":[\"" + target + "\"]}"));
        return created.path("id").asText();
    }

    /**
     * Sources of one type (NetspkEAamSourceType code) linked to the session zone's prop.
     */
    private int sessionSources(String sessionId, int sourceType) {
        // Joins the session's prop (objecttype 2, objectid equal to the session id) to its device
        // sources and counts those of the given type. The id text is parsed with Integer.valueOf,
        // so a non-numeric id throws NumberFormatException before the query runs.
        return jdbc.queryForObject("select count(*) from aam_prop_source aps join aam_prop ap on ap.id = aps.propid "
                + "join aam_dev_source ds on ds.id = aps.sourceid where ap.objecttype = 2 and ap.objectid = ? and ds.type = ?",
                Integer.class, Integer.valueOf(sessionId), sourceType);
    }

    @Test
    void sessionIsCreatedListedReadAndDeleted() throws Exception {
        String zone = "zon_" + rootZoneId();
        JsonNode created = api(200, postJson(SESSIONS,
                "{\"type\":\"HTTP\",\"targets\":[\"" + zone + "\"],\"prio\":\"HIGH\",\"holdup\":200}"));
        String id = created.path("id").asText();
        // Targets come back exactly as sent, for example ["zon_5"] when the root zone id is 5.
        assertEquals(List.of(zone), json.convertValue(created.path("targets"), List.class));

        JsonNode list = api(200, () -> get(SESSIONS));
        // findValuesAsText collects every "id" field at any depth of the list response.
        assertTrue(list.findValuesAsText("id").contains(id));

        // Reading through the v1.0 path shows that a session created through v1.1 is served there
        // too.
        JsonNode session = api(200, () -> get("/api/v1.0/audioSessions/" + id));
        assertEquals("HTTP", session.path("type").asText());
        assertEquals("HIGH", session.path("prio").asText());
        assertEquals(200, session.path("holdup").asInt());

        api(200, () -> delete(SESSIONS + "/" + id));
        // Once deleted, the same id must give 404.
        api(404, () -> get(SESSIONS + "/" + id));
    }

    @Test
    void filesArePlayedReplacedAndStopped() throws Exception {
        String id = createHttpSession("zon_" + rootZoneId());
        // A unique path keeps library rows distinct between runs.
        int file = libraryItem("o17/" + unique("play") + ".mp3");

        api(200, postJson(SESSIONS + "/" + id + "/playAudioFiles", "{\"fileIds\":[\"" + file + "\"],\"repeat\":3}"));
        assertEquals(1, sessionSources(id, 8));
        // The repeat of 3 must be stored as repeatcount 3 on the playlist reached through the type
        // 8 source's prop. queryForObject demands exactly one row, so this also fails if two such
        // playlists exist.
        assertEquals(3, jdbc.queryForObject("select p.repeatcount from aam_playlist p join aam_dev_source ds on ds.propid = p.id "
                + "join aam_prop_source aps on aps.sourceid = ds.id join aam_prop ap on ap.id = aps.propid "
                + "where ds.type = 8 and ap.objecttype = 2 and ap.objectid = ?", Integer.class, Integer.valueOf(id)));

        // a second play replaces the first playlist
        api(200, postJson(SESSIONS + "/" + id + "/playAudioFiles", "{\"fileIds\":[\"" + file + "\",\"" + file + "\"]}"));
        // Playing two entries still leaves one source of type 8, so the new playlist replaced the
        // old one rather than adding a second.
        assertEquals(1, sessionSources(id, 8));

        api(200, () -> post(SESSIONS + "/" + id + "/stopAudioFiles"));
        assertEquals(0, sessionSources(id, 8));
        // Stopping the files keeps the session itself, unlike the one-shot case below.
        api(200, () -> get(SESSIONS + "/" + id));
    }

    @Test
    void oneShotPlayMakesATemporarySessionThatStopRemoves() throws Exception {
        int file = libraryItem("o17/" + unique("oneshot") + ".mp3");
        // One request builds its own session from the targets and the file list. The response
        // describes that session, with type HTTP and the prio that was sent.
        JsonNode session = api(200, postJson("/api/v1.0/audioSessions/oneshotPlayAudioFiles",
                "{\"targets\":[\"zon_" + rootZoneId() + "\"],\"prio\":\"MEDIUM\",\"files\":{\"fileIds\":[\"" + file + "\"]}}"));
        String id = session.path("id").asText();
        assertEquals("HTTP", session.path("type").asText());
        assertEquals("MEDIUM", session.path("prio").asText());
        // The one-shot file source has type 9, whereas playAudioFiles gives type 8.
        assertEquals(1, sessionSources(id, 9));

        api(200, () -> post(SESSIONS + "/" + id + "/stopAudioFiles"));
        // Stopping the files of a one-shot session removes the session, so reading it gives 404.
        api(404, () -> get(SESSIONS + "/" + id));
    }

    @Test
    void uploadAnswersWithTheApiUserId() throws Exception {
        String id = createHttpSession("zon_" + rootZoneId());
        // digest sends the raw body with the given content type; the bytes themselves don't
        // matter. The response body is the failure message if the status is wrong.
        MvcResult result = digest(() -> post(SESSIONS + "/" + id + "/upload").contentType("audio/mpeg").content(new byte[] {1, 2, 3}));
        assertEquals(200, result.getResponse().getStatus(), result.getResponse().getContentAsString());
        // The AamUserId response header must equal the sec_users id of the API user, compared as
        // text.
        assertEquals(jdbc.queryForObject("select id from sec_users where login = ?", Integer.class, API_USER).toString(),
                result.getResponse().getHeader("AamUserId"));

        // audio/webm is accepted as well as audio/mpeg. An unknown session gives 404, and
        // audio/ogg is refused with 415.
        assertEquals(200, digest(() -> post(SESSIONS + "/" + id + "/upload").contentType("audio/webm").content(new byte[] {1}))
                .getResponse().getStatus());
        assertEquals(404, digest(() -> post(SESSIONS + "/999999999/upload").contentType("audio/mpeg").content(new byte[] {1}))
                .getResponse().getStatus());
        assertEquals(415, digest(() -> post(SESSIONS + "/" + id + "/upload").contentType("audio/ogg").content(new byte[] {1}))
                .getResponse().getStatus());
    }

    @Test
    void statusFollowsWhatTheEngineWrites() throws Exception {
        int sink = deviceSink(unique("speaker"));
        // The only target is the sink, named dev_ followed by the sink id.
        String id = createHttpSession("dev_" + sink);

        JsonNode idle = api(200, () -> get(SESSIONS + "/" + id + "/status"));
        // With no stat rows the status is notPlaying, and availableDevices still lists the target
        // sink.
        assertEquals("notPlaying", idle.path("status").asText());
        assertEquals(List.of("dev_" + sink), json.convertValue(idle.path("availableDevices"), List.class));

        // the engine starts playing the session zone on the sink
        Integer propId = jdbc.queryForObject("select id from aam_prop where objecttype = 2 and objectid = ?", Integer.class,
                Integer.valueOf(id));
        // These rows mimic the engine: a prop stat with a start time for the session's prop, then
        // a sink stat linking the sink to that prop.
        jdbc.update("insert into aam_prop_stat (id, started) values (?, timestamp '2030-01-02 03:04:05')", propId);
        jdbc.update("insert into aam_dev_sink_stat (sinkid, propid) values (?, ?)", sink, propId);

        JsonNode playing = api(200, () -> get(SESSIONS + "/" + id + "/status"));
        assertEquals("playing", playing.path("status").asText());
        // playbackStarted comes back as the same date-time text that was inserted.
        assertEquals("2030-01-02 03:04:05", playing.path("playbackStarted").asText());
        assertEquals(List.of("dev_" + sink), json.convertValue(playing.path("availableDevices"), List.class));
    }

    /**
     * Prop id of the session's one source: a cct_users id for SIP, an aam_rtp_source id for RTP.
     */
    private int sessionSourceProp(String sessionId) {
        // queryForObject expects exactly one source row, so it throws if the session has none or
        // several.
        return jdbc.queryForObject("select ds.propid from aam_prop_source aps join aam_prop ap on ap.id = aps.propid "
                + "join aam_dev_source ds on ds.id = aps.sourceid where ap.objecttype = 2 and ap.objectid = ?",
                Integer.class, Integer.valueOf(sessionId));
    }

    @Test
    void sipSessionBetweenRtpSessionsReadsBackAsSipAndIsDeletedWhole() throws Exception {
        String zone = "zon_" + rootZoneId();
        // The same one-codec RTP request is used twice, once before and once after the SIP session
        // is created.
        String rtp = "{\"type\":\"RTP\",\"targets\":[\"" + zone + "\"],"
                + "\"codecs\":[{\"payloadType\":96,\"audioProfile\":\"opusStereo48kHz\"}]}";
        int rtpBefore = sessionSourceProp(api(200, postJson(SESSIONS, rtp)).path("id").asText());
        JsonNode sip = api(200, postJson(SESSIONS, "{\"type\":\"SIP\",\"targets\":[\"" + zone + "\"]}"));
        int rtpAfter = sessionSourceProp(api(200, postJson(SESSIONS, rtp)).path("id").asText());
        String id = sip.path("id").asText();
        String extension = sip.path("extension").asText();

        // the SIP session's user takes its id from the same id space as the RTP sources
        int user = sessionSourceProp(id);
        // The SIP user id must lie strictly between the source props of the two RTP sessions, for
        // example 40 < 41 < 42. That holds only if both draw ids from one increasing sequence.
        assertTrue(rtpBefore < user && user < rtpAfter, rtpBefore + " < " + user + " < " + rtpAfter);
        assertEquals("SIP", sip.path("type").asText());
        assertEquals("SIP", api(200, () -> get(SESSIONS + "/" + id)).path("type").asText());

        api(200, () -> delete(SESSIONS + "/" + id));
        // Deleting the SIP session also removes its cct_users row.
        assertEquals(0, jdbc.queryForObject("select count(*) from cct_users where id = ?", Integer.class, user));
        // A new SIP session may take the same extension, which shows the delete freed it.
        api(200, postJson(SESSIONS, "{\"type\":\"SIP\",\"targets\":[\"" + zone + "\"],\"extension\":\"" + extension + "\"}"));
    }

    @Test
    void rtpSessionReadsBackTheAudioProfilesItWasGiven() throws Exception {
        String id = api(200, postJson(SESSIONS, "{\"type\":\"RTP\",\"targets\":[\"zon_" + rootZoneId() + "\"],\"codecs\":["
                + "{\"payloadType\":96,\"audioProfile\":\"l16Stereo48kHz\"},{\"payloadType\":97,\"audioProfile\":\"l16Stereo16kHz\"}]}"))
                .path("id").asText();
        JsonNode codecs = api(200, () -> get(SESSIONS + "/" + id)).path("codecs");
        // Sorting before comparing lets the server return the codecs in any order.
        assertEquals(List.of("l16Stereo16kHz", "l16Stereo48kHz"), codecs.findValuesAsText("audioProfile").stream().sorted().toList());
        api(200, () -> delete(SESSIONS + "/" + id));
    }

    /**
     * An input (microphone) of the sink's device, as the engine records it.
     */
    private int deviceInput(int sink) {
        // Inserts an input row, then a source of type 0 on the sink's device whose propid is that
        // input and whose category has type 1; it returns the source id. If the sink id is
        // unknown, the insert…select yields no row and queryForObject throws.
        Integer inputId = jdbc.queryForObject("insert into aam_dev_source_input (type, gain, micpower, bridge) "
                + "values (0, 0, false, false) returning id", Integer.class);
        return jdbc.queryForObject("insert into aam_dev_source (devid, name, type, propid, categoryid) select devid, 'mic', 0, ?, "
                + "(select id from aam_category where type = 1) from aam_dev_sink where id = ? returning id", Integer.class, inputId, sink);
    }

    @Test
    void twoWaySessionIsCreatedWithItsDuplexDevice() throws Exception {
        int sink = deviceSink(unique("duplex"));
        int source = deviceInput(sink);
        // An input on a different device, used to show that the duplex source must belong to the
        // duplex device.
        int otherSource = deviceInput(deviceSink(unique("other")));
        String targets = "\"targets\":[\"zon_" + rootZoneId() + "\",\"dev_" + sink + "\"]";

        // Creates a WS session whose duplexDevice names the sink and its own input, prefixed dsc_;
        // the source id must read back the same.
        String id = api(200, postJson(SESSIONS, "{\"type\":\"WS\"," + targets + ",\"holdup\":300,"
                + "\"duplexDevice\":{\"id\":\"dev_" + sink + "\",\"sourceId\":\"dsc_" + source + "\"}}")).path("id").asText();
        JsonNode session = api(200, () -> get(SESSIONS + "/" + id));
        assertEquals("WS", session.path("type").asText());
        assertEquals("dsc_" + source, session.path("duplexDevice").path("sourceId").asText());

        // The same request with the other device's input is refused with 422, and the error body
        // names the mismatch code.
        JsonNode error = api(422, postJson(SESSIONS, "{\"type\":\"WS\"," + targets + ","
                + "\"duplexDevice\":{\"id\":\"dev_" + sink + "\",\"sourceId\":\"dsc_" + otherSource + "\"}}"));
        assertTrue(error.toString().contains("AXIS_AAM_SESSION_MISMATCHED_DSC"), error.toString());
    }

    @Test
    void sessionRequestsAreChecked() throws Exception {
        String zone = "zon_" + rootZoneId();
        // Unknown type, empty targets, a site as target, lowercase prio and RTP payload type 50
        // each give 400. An unknown zone gives 404.
        api(400, postJson(SESSIONS, "{\"type\":\"FOO\",\"targets\":[\"" + zone + "\"]}"));
        api(400, postJson(SESSIONS, "{\"type\":\"HTTP\",\"targets\":[]}"));
        int site = jdbc.queryForObject("select min(id) from aam_site", Integer.class);
        api(400, postJson(SESSIONS, "{\"type\":\"HTTP\",\"targets\":[\"sit_" + site + "\"]}"));
        api(404, postJson(SESSIONS, "{\"type\":\"HTTP\",\"targets\":[\"zon_999999999\"]}"));
        api(400, postJson(SESSIONS, "{\"type\":\"HTTP\",\"targets\":[\"" + zone + "\"],\"prio\":\"high\"}"));
        api(400, postJson(SESSIONS, "{\"type\":\"RTP\",\"targets\":[\"" + zone + "\"],"
                + "\"codecs\":[{\"payloadType\":50,\"audioProfile\":\"opusStereo48kHz\"}]}"));

        String customId = unique("custom");
        // customId must be unique: a second session with the same value is refused with 400.
        api(200, postJson(SESSIONS, "{\"type\":\"HTTP\",\"targets\":[\"" + zone + "\"],\"customId\":\"" + customId + "\"}"));
        api(400, postJson(SESSIONS, "{\"type\":\"HTTP\",\"targets\":[\"" + zone + "\"],\"customId\":\"" + customId + "\"}"));

        // A non-numeric id gives 404, and so does the id of a zone that is not a session.
        api(404, () -> get(SESSIONS + "/abc"));
        api(404, () -> get(SESSIONS + "/" + rootZoneId()));
        // Without digest the list is refused with 401.
        assertEquals(401, mvc.perform(get(SESSIONS)).andReturn().getResponse().getStatus());
    }

    @Test
    void playRequestsAreChecked() throws Exception {
        String id = createHttpSession("zon_" + rootZoneId());
        // An empty file list gives 400; an unknown file and an unknown session each give 404.
        api(400, postJson(SESSIONS + "/" + id + "/playAudioFiles", "{\"fileIds\":[]}"));
        api(404, postJson(SESSIONS + "/" + id + "/playAudioFiles", "{\"fileIds\":[\"999999999\"]}"));
        api(404, postJson(SESSIONS + "/999999999/playAudioFiles", "{\"fileIds\":[\"1\"]}"));

        // an unknown file undoes the whole one-shot session
        int before = jdbc.queryForObject("select count(*) from aam_zone where type = 3", Integer.class);
        // The number of zones of type 3 must be the same before and after the failed one-shot
        // request, so nothing it created is left behind.
        api(404, postJson("/api/v1.1/audioSessions/oneshotPlayAudioFiles",
                "{\"targets\":[\"zon_" + rootZoneId() + "\"],\"files\":{\"fileIds\":[\"999999999\"]}}"));
        assertEquals(before, jdbc.queryForObject("select count(*) from aam_zone where type = 3", Integer.class));
    }
}
