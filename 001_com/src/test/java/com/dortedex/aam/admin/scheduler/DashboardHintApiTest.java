/*
 * Checks the dashboard hints endpoint after a physical zone, a content zone and a music source
 * have been created, so the flags for each of these must be false. The device flag is compared
 * with the live count of aam_zone_sink rows, because whether devices are assigned depends on data
 * outside this test. The network interface flag is only checked to be a boolean.
 */
package com.dortedex.aam.admin.scheduler;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;

import com.fasterxml.jackson.databind.JsonNode;

import org.junit.jupiter.api.Test;

/**
 * Dashboard hints: what the installation still lacks.
 */
class DashboardHintApiTest extends SchedulerTestBase {

    @Test
    void hintsTellWhetherZonesSourcesDevicesAndTheStreamingInterfaceAreSetUp() throws Exception {
        String name = "Hints " + unique();
        createZone("PHYSICAL", name + " hall");
        createZone("CONTENT", name + " music");
        createSource(name + " playlist", "MUSIC");

        JsonNode hints = json.readTree(call(get("/webapi/v1/dashboardHints"), 200).getResponse().getContentAsString());
        // asBoolean(true) turns a missing field into true, so an absent flag fails the check
        // instead of passing as false.
        assertThat(hints.path("noPhysicalZonesCreated").asBoolean(true)).isFalse();
        assertThat(hints.path("noContentZoneCreated").asBoolean(true)).isFalse();
        assertThat(hints.path("noAssignedDevices").asBoolean()).isEqualTo(jdbc.queryForObject(
                "select count(*) from aam_zone_sink", Integer.class) == 0);
        assertThat(hints.path("noNetworkInterfaceSelected").isBoolean()).isTrue();
        assertThat(hints.path("noMusicSourcesCreated").asBoolean(true)).isFalse();
    }
}
