/*
 * Exercises the SIP MIC endpoints through MockMvc. Each test builds a SIP MIC straight in the
 * database with sipMic and makes sources and content zones through the web API. It then sets
 * function keys func1 to func4 by PUT or by JSON merge patch and reads them back. Rows the API
 * does not show, such as the device row, the accessory name and the accessory controls, are
 * checked with jdbc. The MAC, a 12-character upper-case hex string from unique(), is the device's
 * key in every URL.
 */
package com.dortedex.aam.admin.sip;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.patch;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.put;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.concurrent.ThreadLocalRandom;

import org.junit.jupiter.api.Test;
import org.springframework.http.MediaType;

/**
 * SIP MIC devices, their function keys and the pick lists for them through the web
 * API. The device, its SIP user and its registration are inserted as the engine records them.
 */
class SipMicApiTest extends SipTestBase {

    private static final String SIP_MICS = "/webapi/v1/sipMics";

    /**
     * Sent with every PATCH so that the body is read as a merge patch rather than as a full
     * replacement.
     */
    private static final String MERGE_PATCH = "application/merge-patch+json";

    @Test
    void sipMicCanBeListedReadChangedAndDeleted() throws Exception {
        String mac = sipMic("T15 mic");
        int paging = createSource("PAGING", "PAGING", ",\"voip\":{\"phoneNumber\":\"" + phoneNumber() + "\"}");
        int clip = createSource("PLAYLIST", "ANNOUNCEMENT", ",\"playlist\":{\"shuffle\":false,\"repeat\":false,\"items\":[]}");
        int zone = createContentZone();

        // The list covers every device, so the test only asks that some entry carries its MAC with
        // the status and the address its registrar row gives.
        JsonNode listed = data(call(get(SIP_MICS), 200)).path("items");
        assertThat(listed).anyMatch(m -> m.path("mac").asText().equals(mac) && m.path("status").asText().equals("REGISTERED")
                && m.path("ipAddress").asText().equals("192.0.2.15") && m.path("isSipMic").asBoolean());

        // PUT sets the whole device. func1 is a call key on the paging source; func2 is a clip key
        // that also needs a zone and takes a priority.
        call(put(SIP_MICS + "/" + mac).contentType(MediaType.APPLICATION_JSON).content("{\"name\":\"T15 desk\","
                + "\"func1\":{\"name\":\"Call\",\"enabled\":true,\"type\":\"CALL_TO_ZONE\",\"sourceId\":" + paging + "},"
                + "\"func2\":{\"name\":\"Clip\",\"enabled\":true,\"type\":\"PLAY_CLIP\",\"sourceId\":" + clip
                + ",\"zoneId\":" + zone + ",\"priority\":\"HIGH\"}}"), 204);
        JsonNode mic = data(call(get(SIP_MICS + "/" + mac), 200));
        assertThat(mic.path("name").asText()).isEqualTo("T15 desk");
        assertThat(mic.path("func1").path("type").asText()).isEqualTo("CALL_TO_ZONE");
        assertThat(mic.path("func1").path("sourceId").asInt()).isEqualTo(paging);
        assertThat(mic.path("func2").path("type").asText()).isEqualTo("PLAY_CLIP");
        assertThat(mic.path("func2").path("zoneId").asInt()).isEqualTo(zone);
        assertThat(mic.path("func2").path("priority").asText()).isEqualTo("HIGH");

        // merge patch: null removes a key, a key left out stays
        call(patch(SIP_MICS + "/" + mac).contentType(MERGE_PATCH).content("{\"func1\":null}"), 204);
        mic = data(call(get(SIP_MICS + "/" + mac), 200));
        assertThat(mic.has("func1")).isFalse();
        assertThat(mic.path("func2").path("sourceId").asInt()).isEqualTo(clip);
        assertThat(mic.path("name").asText()).isEqualTo("T15 desk");

        // Deleting twice gives 404 the second time, and the aam_dev row keyed by the MAC in
        // stringid is gone.
        call(delete(SIP_MICS + "/" + mac), 204);
        call(get(SIP_MICS + "/" + mac), 404);
        call(delete(SIP_MICS + "/" + mac), 404);
        assertThat(jdbc.queryForObject("select count(*) from aam_dev where stringid = ?", Integer.class, mac)).isZero();
    }

    @Test
    void functionsCanBeDeletedByNumberOrBySourceAndZone() throws Exception {
        String mac = sipMic("T15 mic");
        int paging = createSource("PAGING", "PAGING", ",\"voip\":{\"phoneNumber\":\"" + phoneNumber() + "\"}");
        int clip = createSource("PLAYLIST", "MUSIC", ",\"playlist\":{\"shuffle\":false,\"repeat\":false,\"items\":[]}");
        int zone = createContentZone();
        // A single merge patch sets both keys: func1 as a clip key on clip and zone, func2 as a
        // call key on paging.
        call(patch(SIP_MICS + "/" + mac).contentType(MERGE_PATCH).content("{"
                + "\"func1\":{\"type\":\"PLAY_CLIP\",\"sourceId\":" + clip + ",\"zoneId\":" + zone + "},"
                + "\"func2\":{\"type\":\"CALL_TO_ZONE\",\"sourceId\":" + paging + "}}"), 204);

        // Removing key 2 by number works once. A second try, and a MAC no device has, both give
        // 404.
        call(delete(SIP_MICS + "/" + mac + "/sipMicFuncs/2"), 204);
        call(delete(SIP_MICS + "/" + mac + "/sipMicFuncs/2"), 404);
        call(delete(SIP_MICS + "/" + unique().toUpperCase() + "/sipMicFuncs/1"), 404);

        // Deleting by source and zone needs no MAC. It removes func1, the only key binding clip to
        // zone, which leaves the device with no keys.
        call(delete("/webapi/v1/sipMicFuncs").param("sourceId", String.valueOf(clip)).param("zoneId", String.valueOf(zone)), 204);
        JsonNode mic = data(call(get(SIP_MICS + "/" + mac), 200));
        assertThat(mic.has("func1")).isFalse();
        assertThat(mic.has("func2")).isFalse();
    }

    @Test
    void pickListsShowContentZonesAndSources() throws Exception {
        String mac = sipMic("T15 mic");
        int paging = createSource("PAGING", "PAGING", ",\"voip\":{\"phoneNumber\":\"" + phoneNumber() + "\"}");
        int clip = createSource("PLAYLIST", "ADVERTISEMENT", ",\"playlist\":{\"shuffle\":false,\"repeat\":false,\"items\":[]}");
        int zone = createContentZone();
        // a clip key binds the source to the content zone
        call(patch(SIP_MICS + "/" + mac).contentType(MERGE_PATCH).content("{\"func1\":{\"type\":\"PLAY_CLIP\",\"sourceId\":"
                + clip + ",\"zoneId\":" + zone + "}}"), 204);

        // The new clip source is bound to exactly one zone, through func1, so the list filtered by
        // that source holds just that zone.
        JsonNode zones = data(call(get("/webapi/v1/briefContentZones").param("sourceId", String.valueOf(clip)), 200)).path("items");
        assertThat(zones).hasSize(1);
        assertThat(zones.get(0).path("id").asInt()).isEqualTo(zone);

        // Filtered by the zone, the list holds just the clip source, shown with the category it
        // was created with.
        JsonNode sources = data(call(get("/webapi/v1/briefSources").param("zoneId", String.valueOf(zone)), 200)).path("items");
        assertThat(sources).hasSize(1);
        assertThat(sources.get(0).path("category").asText()).isEqualTo("ADVERTISEMENT");

        // Filtering by type includes the paging source and leaves out the playlist one. An unknown
        // type name gives 400.
        JsonNode pagings = data(call(get("/webapi/v1/briefSources").param("sourceType", "PAGING"), 200)).path("items");
        assertThat(pagings).anyMatch(s -> s.path("id").asInt() == paging);
        assertThat(pagings).noneMatch(s -> s.path("id").asInt() == clip);
        call(get("/webapi/v1/briefSources").param("sourceType", "NO_SUCH_TYPE"), 400);
    }

    @Test
    void wrongMacsAndFunctionsAreRefused() throws Exception {
        String mac = sipMic("T15 mic");
        int paging = createSource("PAGING", "PAGING", ",\"voip\":{\"phoneNumber\":\"" + phoneNumber() + "\"}");
        int clip = createSource("PLAYLIST", "MUSIC", ",\"playlist\":{\"shuffle\":false,\"repeat\":false,\"items\":[]}");

        // A MAC in lower case with a trailing x is malformed and gives 400, while a well-formed
        // MAC that no device has gives 404.
        call(get(SIP_MICS + "/" + mac.toLowerCase() + "x"), 400);
        call(get(SIP_MICS + "/" + unique().toUpperCase()), 404);
        // a call key needs a paging source, a talkback key a two-way one, a clip key a content zone
        call(patch(SIP_MICS + "/" + mac).contentType(MERGE_PATCH)
                .content("{\"func1\":{\"type\":\"CALL_TO_ZONE\",\"sourceId\":" + clip + "}}"), 400);
        call(patch(SIP_MICS + "/" + mac).contentType(MERGE_PATCH)
                .content("{\"func1\":{\"type\":\"TALKBACK\",\"sourceId\":" + paging + "}}"), 400);
        // The root zone's id comes from the API. It gives a zone that exists but still fails as
        // the zone of a clip key.
        int root = data(call(get("/webapi/v1/zones/rootZone"), 200)).path("id").asInt();
        call(patch(SIP_MICS + "/" + mac).contentType(MERGE_PATCH).content("{\"func1\":{\"type\":\"PLAY_CLIP\",\"sourceId\":"
                + clip + ",\"zoneId\":" + root + "}}"), 400);
        // After the three refusals the device has no accessory control row, so a refused patch
        // writes nothing.
        assertThat(jdbc.queryForObject("select count(*) from aam_dev_accessory_control c join aam_dev_accessory a "
                + "on a.id = c.accessoryid join aam_dev d on d.id = a.devid where d.stringid = ?", Integer.class, mac)).isZero();
    }

    @Test
    void functionWithoutTypeOrZoneIsRefusedNamingTheField() throws Exception {
        String mac = sipMic("T15 mic");
        int clip = createSource("PLAYLIST", "MUSIC", ",\"playlist\":{\"shuffle\":false,\"repeat\":false,\"items\":[]}");
        // The error body names the missing field under its key: func4.zoneId for a clip key
        // without a zone on PUT, and func4.type for a key with only a name on PATCH.
        assertThat(error(call(put(SIP_MICS + "/" + mac).contentType(MediaType.APPLICATION_JSON)
                .content("{\"func4\":{\"type\":\"PLAY_CLIP\",\"sourceId\":" + clip + "}}"), 400)).toString()).contains("func4.zoneId");
        assertThat(error(call(patch(SIP_MICS + "/" + mac).contentType(MERGE_PATCH)
                .content("{\"func4\":{\"name\":\"x\"}}"), 400)).toString()).contains("func4.type");
    }

    @Test
    void nameReachesTheAccessory() throws Exception {
        String mac = sipMic("T15 mic");
        // The name set by PUT is stored on the device's accessory row, found through aam_dev by
        // the MAC.
        call(put(SIP_MICS + "/" + mac).contentType(MediaType.APPLICATION_JSON).content("{\"name\":\"T15 lobby\"}"), 204);
        assertThat(jdbc.queryForObject("select a.name from aam_dev_accessory a join aam_dev d on d.id = a.devid "
                + "where d.stringid = ?", String.class, mac)).isEqualTo("T15 lobby");
    }

    /**
     * A SIP MIC as the engine records it: a client of a SIP server, the device and its registration.
     */
    private String sipMic(String name) throws Exception {
        String mac = unique().toUpperCase();
        int server = createSipServer("sip-" + unique());
        // The SIP user is a client of the new server: its port column holds the server id, and its
        // userinfo is mic followed by the MAC.
        int sipUser = jdbc.queryForObject("insert into sip_stack_users (descr, type, port, userinfo) values (?, 0, ?, ?) returning id",
                Integer.class, name, server, "mic" + mac);
        // The device row links the SIP user through sipuserid and takes the first site.
        jdbc.update("insert into aam_dev (name, stringid, type, sipuserid, siteid) values (?, ?, 9, ?, (select min(id) from aam_site))",
                name, mac, sipUser);
        // The registration is valid for an hour from now and names the first active instance as
        // balancer. The list test expects it to show the device as REGISTERED at 192.0.2.15.
        jdbc.update("insert into sip_stack_registrar (userid, balancerid, validto, ua_type, ua_name, uri_hostname, uri_ipaddr, uri_transport) "
                + "values (?, (select min(id) from db_itf_active_instances), now() + interval '1 hour', 1, 'SIPMIC', "
                + "'192.0.2.15', '192.0.2.15', 1)", sipUser);
        return mac;
    }

    /**
     * Creates a source through the API and returns its id. extra is pasted right after the
     * category, so it must begin with a comma and carry the type's own object, such as voip or
     * playlist.
     */
    private int createSource(String type, String category, String extra) throws Exception {
        return data(call(post("/webapi/v1/sources").contentType(MediaType.APPLICATION_JSON).content("{\"name\":\"sip "
                + unique() + "\",\"sourceType\":\"" + type + "\",\"category\":\"" + category + "\"" + extra + "}"), 201))
                .path("id").asInt();
    }

    /**
     * The type=CONTENT parameter makes a content zone, the kind of zone clip keys and the zone
     * pick list work with.
     */
    private int createContentZone() throws Exception {
        return data(call(post("/webapi/v1/zones").param("type", "CONTENT").contentType(MediaType.APPLICATION_JSON)
                .content("{\"name\":\"sip " + unique() + "\"}"), 201)).path("id").asInt();
    }

    /**
     * Gives eight digits starting with 8. nextInt yields 0 to 7999999, so the added part is
     * 1000000 to 8999999; for example, 0 gives 81000000.
     */
    private static String phoneNumber() {
        return "8" + (1000000 + ThreadLocalRandom.current().nextInt(8000000));
    }
}
