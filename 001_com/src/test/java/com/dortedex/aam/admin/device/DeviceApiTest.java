/*
 * Exercises the device endpoints on devices seeded by DeviceTestBase. Each test makes a fresh MAC,
 * adds a discovery row and usually an assigned aam_dev with one sink. Reads use the list with
 * query, status, missingItem and withoutZones filters, plus the single-device route. Writes use
 * JSON merge-patch on one MAC or on a set of MACs and sink ids, with the effect checked in aam_dev
 * and aam_dev_sink. Deleting through assignedDevices removes the assigned records but keeps
 * discovery, so the device falls back to UNMANAGED.
 */
package com.dortedex.aam.admin.device;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.patch;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.put;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.springframework.http.MediaType;
import org.springframework.test.web.servlet.MvcResult;

/**
 * Devices through the web API: list, get, patch one and many, delete assigned devices.
 */
class DeviceApiTest extends DeviceTestBase {

    private static final String DEVICES = "/webapi/v1/devices";
    /**
     * Both single and bulk patch requests are sent with this media type.
     */
    private static final String MERGE_PATCH = "application/merge-patch+json";

    @Test
    void devicesAreListedReadAndPatched() throws Exception {
        String mac = newMac();
        discover(mac, "10.0.0.7");
        int sinkId = assign(mac, "Lobby " + UUID.randomUUID());

        // Querying by the unique MAC narrows the list to this device, confirmed by the
        // Pagination-Count header "1".
        MvcResult list = call(get(DEVICES).param("query", mac), 200);
        assertThat(list.getResponse().getHeader("Pagination-Count")).isEqualTo("1");
        JsonNode device = body(list).path("content").get(0);
        assertThat(device.path("mac").asText()).isEqualTo(mac);
        // A device that is both discovered and assigned reads as SYNCHRONIZED.
        assertThat(device.path("status").asText()).isEqualTo("SYNCHRONIZED");
        assertThat(device.path("sinks").get(0).path("id").asInt()).isEqualTo(sinkId);

        device = data(call(get(DEVICES + "/" + mac), 200));
        assertThat(device.path("ipAddress").asText()).isEqualTo("10.0.0.7");
        assertThat(device.path("type").asText()).isEqualTo("C2005");
        assertThat(device.path("sinks").get(0).path("inZone").asBoolean()).isFalse();

        // One merge-patch renames the device in aam_dev and sets its sink's output gain; -5000 is
        // stored unchanged.
        call(patch(DEVICES + "/" + mac).contentType(MERGE_PATCH).content("{\"name\":\"Hall\",\"outputGain\":-5000}"), 204);
        assertThat(jdbc.queryForObject("select name from aam_dev where stringid = ?", String.class, mac)).isEqualTo("Hall");
        assertThat(outputGain(sinkId)).isEqualTo(-5000);

        // Bulk form: the MACs go in the body and the sink ids as a request parameter. The new gain
        // of -100 must reach both the sink row and the read model.
        call(patch(DEVICES).param("sinkIds", String.valueOf(sinkId)).contentType(MERGE_PATCH)
                .content("{\"macs\":[\"" + mac + "\"],\"outputGain\":-100}"), 204);
        assertThat(outputGain(sinkId)).isEqualTo(-100);
        assertThat(data(call(get(DEVICES + "/" + mac), 200)).path("sinks").get(0).path("outputGain").asInt())
                .isEqualTo(-100);
    }

    @Test
    void onlyDiscoveredAndAssignedDevicesCanBeReadAndPatched() throws Exception {
        // A malformed MAC gives 400, while a well-formed MAC with no row gives 404.
        call(get(DEVICES + "/00-11-22"), 400);
        call(get(DEVICES + "/" + newMac()), 404);

        // discovered but not assigned: listed as UNMANAGED, without sinks, and cannot be patched
        String mac = newMac();
        // The null IP is what makes the missingItem=IP_ADDRESS filter below match this device.
        discover(mac, null);
        JsonNode device = data(call(get(DEVICES + "/" + mac), 200));
        assertThat(device.path("status").asText()).isEqualTo("UNMANAGED");
        assertThat(device.has("sinks")).isFalse();
        assertThat(macs(call(get(DEVICES).param("query", mac).param("status", "UNMANAGED"), 200))).containsExactly(mac);
        assertThat(macs(call(get(DEVICES).param("query", mac).param("status", "MANAGED"), 200))).isEmpty();
        assertThat(macs(call(get(DEVICES).param("query", mac).param("missingItem", "IP_ADDRESS"), 200)))
                .containsExactly(mac);
        // Patching a discovered but unassigned device is 404, singly and in bulk. A bulk patch
        // whose MACs were never discovered is 400 instead.
        call(patch(DEVICES + "/" + mac).contentType(MERGE_PATCH).content("{\"name\":\"x\"}"), 404);
        call(patch(DEVICES).contentType(MERGE_PATCH).content("{\"macs\":[\"" + mac + "\"],\"outputGain\":-1}"), 404);

        // none of the MACs discovered
        call(patch(DEVICES).contentType(MERGE_PATCH).content("{\"macs\":[\"" + newMac() + "\"],\"outputGain\":-1}"),
                400);
    }

    @Test
    void devicesWithoutZonesAreFilteredAndAssignedDevicesDeleted() throws Exception {
        String mac = newMac();
        discover(mac, "10.0.0.8");
        int sinkId = assign(mac, "Bar " + UUID.randomUUID());
        int zoneId = createPhysicalZone("Bar zone " + UUID.randomUUID());
        // Puts the device's only sink into the zone, so the device now has a zone.
        call(put("/webapi/v1/sinks/" + sinkId + "/assignedzones/" + zoneId), 204);

        // withoutZones leaves the device out while its sink sits in a zone.
        assertThat(macs(call(get(DEVICES).param("query", mac).param("withoutZones", "true"), 200))).isEmpty();
        JsonNode sink = data(call(get(DEVICES + "/" + mac), 200)).path("sinks").get(0);
        assertThat(sink.path("inZone").asBoolean()).isTrue();
        assertThat(sink.path("zones").get(0).path("id").asInt()).isEqualTo(zoneId);

        // The DELETE carries a JSON body that lists the MACs to unassign.
        call(delete("/webapi/v1/assignedDevices").contentType(MediaType.APPLICATION_JSON)
                .content("{\"macs\":[\"" + mac + "\"]}"), 204);
        // The aam_dev row, its sink and the sink's zone membership must all be gone.
        assertThat(jdbc.queryForObject("select count(*) from aam_dev where stringid = ?", Integer.class, mac)).isZero();
        assertThat(jdbc.queryForObject("select count(*) from aam_dev_sink where id = ?", Integer.class, sinkId)).isZero();
        assertThat(jdbc.queryForObject("select count(*) from aam_zone_sink where sinkid = ?", Integer.class, sinkId))
                .isZero();
        // still discovered
        assertThat(data(call(get(DEVICES + "/" + mac), 200)).path("status").asText()).isEqualTo("UNMANAGED");
        // Once unassigned, the device has no sinks, so withoutZones lists it again.
        assertThat(macs(call(get(DEVICES).param("query", mac).param("withoutZones", "true"), 200)))
                .containsExactly(mac);
    }

    private int outputGain(int sinkId) {
        // The Integer result is unboxed on return, so a null gain would throw
        // NullPointerException.
        return jdbc.queryForObject("select outputgain from aam_dev_sink where id = ?", Integer.class, sinkId);
    }

    private List<String> macs(MvcResult page) throws Exception {
        List<String> macs = new ArrayList<>();
        // Collects the mac of each item in the page's content array, in response order.
        body(page).path("content").forEach(device -> macs.add(device.path("mac").asText()));
        return macs;
    }
}
