/*
 * Exercises the volume-control service bean directly, while the physical zones it binds are made
 * through the web API with the admin bearer token. One test walks a control through create, read,
 * list, partial update, both kinds of reset and delete. The other checks the rules: a missing
 * name, a mute change while muting is disabled, and looking up a plain zone as a control. It also
 * checks that bound zones are hidden from zone lists unless withControlled is set. Failures
 * surface as AxisErrorException, whose error code carries an HTTP-style status.
 */
package com.dortedex.aam.admin.zone;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import com.dortedex.aam.admin.ApiTestBase;
import com.dortedex.aam.admin.api.json.VolumeControlJson;
import com.dortedex.aam.admin.api.json.ZoneBriefJson;
import com.dortedex.aam.admin.service.VolumeControlService;
import com.fasterxml.jackson.databind.JsonNode;

import cz.nn.common.spring.web.error.AxisErrorException;
import cz.nn.netspeaker.common.gen.enums.NetspkEAamSourceCategory;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.test.web.servlet.MvcResult;

/**
 * Volume-control zones: a public call on the VolumeControlService bean, no route; zones
 * for it are made through the web API.
 */
class VolumeControlServiceTest extends ApiTestBase {

    @Autowired
    private VolumeControlService volumeControlService;

    @Test
    void volumeControlsCanBeCreatedReadUpdatedResetAndDeleted() throws Exception {
        String name = "vc-" + UUID.randomUUID();
        int room = createPhysicalZone(name + " room");
        VolumeControlJson data = volumeControl(name, room);
        data.setMute(false);
        data.setMuteEnable(true);

        // create returns the id as an Integer, while getAll reports ids as strings, hence the
        // toString in the list check below.
        Integer id = volumeControlService.create(data);
        VolumeControlJson stored = volumeControlService.getOne(id);
        assertThat(stored.getName()).isEqualTo(name);
        assertThat(stored.getZones()).extracting(ZoneBriefJson::getId).containsExactly(room);
        assertThat(stored.getContentTypes())
                .containsExactlyInAnyOrder(NetspkEAamSourceCategory.MUSIC, NetspkEAamSourceCategory.PAGING);
        // -500 is the current offset that volumeControl passes in, and it is stored as given.
        assertThat(stored.getCurrentOffset()).isEqualTo(-500);
        assertThat(volumeControlService.getAll()).extracting(VolumeControlJson::getId).contains(id.toString());

        // Only the offset and the name are set, so the update is partial: the minimum offset keeps
        // the -2000 given at creation.
        VolumeControlJson change = new VolumeControlJson();
        change.setCurrentOffset(-300);
        change.setName(name + " 2");
        VolumeControlJson updated = volumeControlService.update(change, id);
        assertThat(updated.getCurrentOffset()).isEqualTo(-300);
        assertThat(updated.getName()).isEqualTo(name + " 2");
        assertThat(updated.getMinOffset()).isEqualTo(-2000);

        // Both the per-id reset and the no-argument reset bring the current offset back to the
        // -1000 default. The update in between moves it to -300 again, so the second reset has
        // something to undo.
        volumeControlService.resetVolumeToDefault(id);
        assertThat(volumeControlService.getOne(id).getCurrentOffset()).isEqualTo(-1000);
        volumeControlService.update(change, id);
        volumeControlService.resetVolumeToDefault();
        assertThat(volumeControlService.getOne(id).getCurrentOffset()).isEqualTo(-1000);

        volumeControlService.delete(id);
        // After delete, getOne throws rather than returning null, with error code 404.
        assertThatThrownBy(() -> volumeControlService.getOne(id)).isInstanceOf(AxisErrorException.class)
                .extracting(e -> ((AxisErrorException) e).getAxisErrorResponse().getError().getCode()).isEqualTo(404);
    }

    @Test
    void volumeControlRulesAreEnforced() throws Exception {
        String name = "vc-" + UUID.randomUUID();
        int room = createPhysicalZone(name + " room");

        // A null name must be refused with code 400.
        VolumeControlJson noName = volumeControl(null, room);
        assertThatThrownBy(() -> volumeControlService.create(noName)).isInstanceOf(AxisErrorException.class)
                .extracting(e -> ((AxisErrorException) e).getAxisErrorResponse().getError().getCode()).isEqualTo(400);

        // Mute cannot change while muting is disabled.
        VolumeControlJson locked = volumeControl(name, room);
        locked.setMute(false);
        locked.setMuteEnable(false);
        Integer id = volumeControlService.create(locked);
        VolumeControlJson mute = new VolumeControlJson();
        mute.setMute(true);
        // The update must fail with 400, and the stored mute must stay false.
        assertThatThrownBy(() -> volumeControlService.update(mute, id)).isInstanceOf(AxisErrorException.class)
                .extracting(e -> ((AxisErrorException) e).getAxisErrorResponse().getError().getCode()).isEqualTo(400);
        assertThat(volumeControlService.getOne(id).getMute()).isFalse();

        // Only volume controls are found, not other zones.
        assertThatThrownBy(() -> volumeControlService.getOne(room)).isInstanceOf(AxisErrorException.class)
                .extracting(e -> ((AxisErrorException) e).getAxisErrorResponse().getError().getCode()).isEqualTo(404);

        // A zone that a volume control binds is left out of zone lists without withControlled.
        assertThat(zoneIds(name, true)).contains(room);
        // The same prefix query with withControlled false must leave room out, because the control
        // created above binds it.
        assertThat(zoneIds(name, false)).doesNotContain(room);
        // The zone's own view lists the control that binds it under volumeControls.
        JsonNode zone = json.readTree(mvc.perform(get("/webapi/v1/zones/" + room)
                .header(HttpHeaders.AUTHORIZATION, bearer())).andReturn().getResponse().getContentAsString()).path("data");
        assertThat(zone.path("volumeControls").get(0).path("id").asInt()).isEqualTo(id);
        volumeControlService.delete(id);
    }

    /**
     * Builds a control bound to one zone, with MUSIC and PAGING content, offsets ranging from
     * -2000 to 0, a current offset of -500 and a default of -1000. The caller sets the mute flags,
     * and name may be null.
     */
    private VolumeControlJson volumeControl(String name, int zoneId) {
        VolumeControlJson data = new VolumeControlJson();
        data.setName(name);
        ZoneBriefJson zone = new ZoneBriefJson();
        zone.setId(zoneId);
        data.setZones(List.of(zone));
        data.setContentTypes(List.of(NetspkEAamSourceCategory.MUSIC, NetspkEAamSourceCategory.PAGING));
        data.setMinOffset(-2000);
        data.setMaxOffset(0);
        data.setCurrentOffset(-500);
        data.setDefaultOffset(-1000);
        return data;
    }

    /**
     * Posts a PHYSICAL zone with only a name, asserts status 201 and returns the id found under
     * data.
     */
    private int createPhysicalZone(String name) throws Exception {
        MvcResult result = mvc.perform(post("/webapi/v1/zones").param("type", "PHYSICAL")
                .header(HttpHeaders.AUTHORIZATION, bearer()).contentType(MediaType.APPLICATION_JSON)
                .content("{\"name\":\"" + name + "\"}")).andReturn();
        assertThat(result.getResponse().getStatus()).isEqualTo(201);
        return json.readTree(result.getResponse().getContentAsString()).path("data").path("id").asInt();
    }

    /**
     * Collects the ids of PHYSICAL zones matching the prefix from the response's data.items, in
     * response order.
     */
    private List<Integer> zoneIds(String prefix, boolean withControlled) throws Exception {
        MvcResult result = mvc.perform(get("/webapi/v1/zones").param("type", "PHYSICAL").param("query", prefix)
                .param("withControlled", String.valueOf(withControlled))
                .header(HttpHeaders.AUTHORIZATION, bearer())).andReturn();
        List<Integer> ids = new ArrayList<>();
        json.readTree(result.getResponse().getContentAsString()).path("data").path("items")
                .forEach(item -> ids.add(item.path("id").asInt()));
        return ids;
    }
}
