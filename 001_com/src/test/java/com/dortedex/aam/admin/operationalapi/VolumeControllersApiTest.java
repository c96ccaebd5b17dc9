/*
 * Checks the volume controller endpoints against zones inserted with SQL. volumeControl makes a
 * zone of type 2 with its prop, per-category volumes for categories of types 1 and 3, and a bind
 * to the root zone. The API reports the stored hundredths as dB offsets, so -500 reads as -5.0.
 * The tests cover patching, relative offsets, clamping at the limits and mute changes, reading the
 * controller back after each change.
 */
package com.dortedex.aam.admin.operationalapi;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.patch;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import com.fasterxml.jackson.databind.JsonNode;

import org.junit.jupiter.api.Test;
import org.springframework.http.MediaType;

/**
 * Volume controllers (zones of type VOLUME) of the operational API.
 */
class VolumeControllersApiTest extends OperationalApiTestBase {

    private static final String CONTROLLERS = "/api/v1.1/volumeControllers";

    /**
     * A volume control over music and announcements, bound to the root zone, as the web UI saves
     * it (volumes in hundredths of dB).
     */
    private int volumeControl(int volume, int min, int max, boolean muteEnable) {
        // A unique name per call keeps zones from earlier runs apart.
        Integer zoneId = jdbc.queryForObject("insert into aam_zone (siteid, type, name) select min(id), 2, ? from aam_site "
                + "returning id", Integer.class, unique("volume"));
        // The prop ties objecttype 2 to the new zone, stores enable and mute as -1 and takes
        // muteenable from the argument.
        Integer propId = jdbc.queryForObject("insert into aam_prop (objecttype, objectid, enable, mute, muteenable) "
                + "values (2, ?, -1, -1, ?) returning id", Integer.class, zoneId, muteEnable);
        // Inserts one row for each category of type 1 or 3, all with the same volume, min and max,
        // default 0 and unmuted; these become the two contentClasses checked below.
        jdbc.update("insert into aam_prop_category (propid, categoryid, volume, defvolume, minvolume, maxvolume, mute) "
                + "select ?, c.id, ?, 0, ?, ?, 0 from aam_category c where c.type in (1, 3)", propId, volume, min, max);
        // Binding the root zone as a child makes it the controller's target.
        jdbc.update("insert into aam_zone_bind (zoneid, childid) values (?, ?)", zoneId, rootZoneId());
        return zoneId;
    }

    private JsonNode controller(int id) throws Exception {
        return api(200, () -> get(CONTROLLERS + "/" + id));
    }

    @Test
    void controllerIsListedReadPatchedOffsetAndToggled() throws Exception {
        // The stored -500, -2000 and 1000 must read back as -5.0, -20.0 and 10.0.
        int id = volumeControl(-500, -2000, 1000, true);

        JsonNode list = api(200, () -> get(CONTROLLERS));
        assertTrue(list.findValuesAsText("id").contains(String.valueOf(id)));

        JsonNode one = controller(id);
        assertEquals(-5.0, one.path("volumeOffset").asDouble());
        assertEquals(-20.0, one.path("minVolumeOffset").asDouble());
        assertEquals(10.0, one.path("maxVolumeOffset").asDouble());
        assertEquals(false, one.path("muted").asBoolean());
        assertEquals("zon_" + rootZoneId(), one.path("targets").path(0).asText());
        assertEquals(2, one.path("contentClasses").size());

        api(200, () -> patch(CONTROLLERS + "/" + id).contentType(MediaType.APPLICATION_JSON).content("{\"volumeOffset\":-3.5}"));
        assertEquals(-3.5, controller(id).path("volumeOffset").asDouble());

        // The offset adds to the current value: -3.5 + 2 = -1.5 dB, stored as -150 in the category
        // rows.
        api(200, postJson(CONTROLLERS + "/" + id + "/offsetVolume", "{\"volumeOffset\":2}"));
        assertEquals(-1.5, controller(id).path("volumeOffset").asDouble());
        assertEquals(-150, jdbc.queryForObject("select max(pc.volume) from aam_prop_category pc join aam_prop p on p.id = pc.propid "
                + "where p.objecttype = 2 and p.objectid = ?", Integer.class, id));

        // toggleMute flips muted from false to true; patching muted to false sets it directly.
        api(200, () -> post(CONTROLLERS + "/" + id + "/toggleMute"));
        assertEquals(true, controller(id).path("muted").asBoolean());
        api(200, () -> patch(CONTROLLERS + "/" + id).contentType(MediaType.APPLICATION_JSON).content("{\"muted\":false}"));
        assertEquals(false, controller(id).path("muted").asBoolean());
    }

    @Test
    void offsetIsClampedAndRefusedAtTheLimit() throws Exception {
        // The max of 600 is 6 dB. +50 from 0 clamps to 6.0, and a further +1 at the limit gives
        // 422. -100 clamps to the min of -10.0. 101 and an empty body give 400.
        int id = volumeControl(0, -1000, 600, true);
        api(200, postJson(CONTROLLERS + "/" + id + "/offsetVolume", "{\"volumeOffset\":50}"));
        assertEquals(6.0, controller(id).path("volumeOffset").asDouble());
        api(422, postJson(CONTROLLERS + "/" + id + "/offsetVolume", "{\"volumeOffset\":1}"));
        api(200, postJson(CONTROLLERS + "/" + id + "/offsetVolume", "{\"volumeOffset\":-100}"));
        assertEquals(-10.0, controller(id).path("volumeOffset").asDouble());
        api(400, postJson(CONTROLLERS + "/" + id + "/offsetVolume", "{\"volumeOffset\":101}"));
        api(400, postJson(CONTROLLERS + "/" + id + "/offsetVolume", "{}"));
    }

    @Test
    void muteCannotChangeWhileDisabledAndUnknownControllersAreNotFound() throws Exception {
        // With muteenable false, both toggleMute and a muted patch give 422, and muted stays
        // false.
        int id = volumeControl(0, -1000, 1000, false);
        api(422, () -> post(CONTROLLERS + "/" + id + "/toggleMute"));
        api(422, () -> patch(CONTROLLERS + "/" + id).contentType(MediaType.APPLICATION_JSON).content("{\"muted\":true}"));
        assertEquals(false, controller(id).path("muted").asBoolean());

        // The root zone is not a volume controller, so it gives 404, as do an unknown id and a
        // non-numeric id.
        api(404, () -> get(CONTROLLERS + "/" + rootZoneId()));
        api(404, () -> post(CONTROLLERS + "/999999999/toggleMute"));
        api(404, postJson(CONTROLLERS + "/abc/offsetVolume", "{\"volumeOffset\":1}"));
    }
}
