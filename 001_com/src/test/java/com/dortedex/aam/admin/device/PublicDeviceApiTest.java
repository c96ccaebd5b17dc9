/*
 * Runs the digest-authenticated public devices API end to end. A device is discovered at a known
 * IP address and assigned a sink. It is then found through list filters, read by MAC, and patched
 * one at a time and in a batch, with each gain checked directly in the sink table. The second test
 * covers what is refused: an unknown filter key, an unknown enum value, an undiscovered MAC and a
 * malformed one. Both tests turn the site API on first, because every request goes through the
 * digest helper.
 */
package com.dortedex.aam.admin.device;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.patch;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.springframework.test.web.servlet.MvcResult;

/**
 * The public devices API under /api/v1/devices, with HTTP digest while the site API is on.
 */
class PublicDeviceApiTest extends DeviceTestBase {

    private static final String DEVICES = "/api/v1/devices";

    @Test
    void devicesAreListedReadAndPatchedThroughThePublicApi() throws Exception {
        enableSiteApi();
        String mac = newMac();
        discover(mac, "10.0.1.9");
        // The id returned here is what the listing must later show as the device's first sink,
        // which ties the listed device to this assignment.
        int sinkId = assign(mac, "Public " + UUID.randomUUID());

        // Filtering on both this test's random MAC and SYNCHRONIZED status leaves this device
        // first in content. The test therefore expects a freshly assigned device to already count
        // as synchronized.
        MvcResult list = digest(() -> get(DEVICES).param("filter[devices.mac]", mac).param("filter[devices.status]",
                "SYNCHRONIZED"));
        assertThat(list.getResponse().getStatus()).isEqualTo(200);
        JsonNode device = body(list).path("content").get(0);
        assertThat(device.path("mac").asText()).isEqualTo(mac);
        assertThat(device.path("sinks").get(0).path("id").asText()).isEqualTo(String.valueOf(sinkId));

        MvcResult one = digest(() -> get(DEVICES + "/" + mac));
        assertThat(one.getResponse().getStatus()).isEqualTo(200);
        assertThat(data(one).path("ipAddress").asText()).isEqualTo("10.0.1.9");

        // A 204 carries no body, so the new gain is read straight from aam_dev_sink instead of
        // through the API.
        MvcResult patched = digest(() -> patch(DEVICES + "/" + mac).contentType("application/merge-patch+json")
                .content("{\"name\":\"Public hall\",\"outputGain\":-2000}"));
        assertThat(patched.getResponse().getStatus()).isEqualTo(204);
        assertThat(jdbc.queryForObject("select outputgain from aam_dev_sink where id = ?", Integer.class, sinkId))
                .isEqualTo(-2000);

        // The batch form patches the collection path and names its targets in the macs array. The
        // gain moves to -3000 so the check can tell this write from the single patch above.
        MvcResult batch = digest(() -> patch(DEVICES).contentType("application/merge-patch+json")
                .content("{\"macs\":[\"" + mac + "\"],\"outputGain\":-3000}"));
        assertThat(batch.getResponse().getStatus()).isEqualTo(204);
        assertThat(jdbc.queryForObject("select outputgain from aam_dev_sink where id = ?", Integer.class, sinkId))
                .isEqualTo(-3000);
    }

    @Test
    void unknownFiltersAndUndiscoveredDevicesAreRefused() throws Exception {
        enableSiteApi();
        assertThat(digest(() -> get(DEVICES).param("filter[devices.colour]", "red")).getResponse().getStatus())
                .isEqualTo(400);
        // The key devices.type is known, but its value is not one the filter accepts, so it fails
        // like an unknown key with 400 rather than matching nothing.
        assertThat(digest(() -> get(DEVICES).param("filter[devices.type]", "NO_SUCH_TYPE")).getResponse().getStatus())
                .isEqualTo(400);
        // A well-formed MAC that was never discovered gives 404. A string that is not a MAC gives
        // 400, so a malformed path value is treated as bad input rather than as a missing device.
        assertThat(digest(() -> get(DEVICES + "/" + newMac())).getResponse().getStatus()).isEqualTo(404);
        assertThat(digest(() -> get(DEVICES + "/not-a-mac")).getResponse().getStatus()).isEqualTo(400);
    }
}
