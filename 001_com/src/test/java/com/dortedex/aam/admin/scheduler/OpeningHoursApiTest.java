/*
 * Tests the opening-hours endpoints for the whole site and for one zone. A PUT carries a partial
 * week: fields left out keep their stored values, while a day sent as null is cleared, as the
 * second site PUT shows. Zone hours exist only after a PUT and can be deleted again; before the
 * PUT and after the delete a read answers 404. A day whose closing time is not after its opening
 * time, or that has no closing time, is refused with 400 and nothing is stored.
 */
package com.dortedex.aam.admin.scheduler;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.put;

import com.fasterxml.jackson.databind.JsonNode;

import org.junit.jupiter.api.Test;
import org.springframework.http.MediaType;

/**
 * Opening hours of the site and of single zones.
 */
class OpeningHoursApiTest extends SchedulerTestBase {

    private static final String HOURS = "/webapi/v1/openingHours";

    @Test
    void siteOpeningHoursAreSetAndRead() throws Exception {
        String name = "Shop " + unique();
        // startingDay 1 with Monday and Wednesday set and Sunday sent explicitly as null.
        call(put(HOURS + "/site").contentType(MediaType.APPLICATION_JSON).content("{\"name\":\"" + name + "\","
                + "\"startingDay\":1,\"monday\":{\"openingTime\":\"08:00\",\"closingTime\":\"18:00\"},"
                + "\"wednesday\":{\"openingTime\":\"09:00\",\"closingTime\":\"17:30\"},\"sunday\":null}"), 204);
        JsonNode hours = data(call(get(HOURS + "/site"), 200));
        assertThat(hours.path("name").asText()).isEqualTo(name);
        assertThat(hours.path("startingDay").asInt()).isEqualTo(1);
        assertThat(hours.path("monday").path("openingTime").asText()).isEqualTo("08:00");
        assertThat(hours.path("monday").path("closingTime").asText()).isEqualTo("18:00");
        // Sunday comes back as an object whose openingTime is JSON null. A day missing from the
        // reply would give a missing node, and isNull would fail.
        assertThat(hours.path("sunday").path("openingTime").isNull()).isTrue();

        // only the days sent change
        call(put(HOURS + "/site").contentType(MediaType.APPLICATION_JSON)
                .content("{\"wednesday\":null,\"friday\":{\"openingTime\":\"10:00\",\"closingTime\":\"12:00\"}}"), 204);
        hours = data(call(get(HOURS + "/site"), 200));
        assertThat(hours.path("name").asText()).isEqualTo(name);
        assertThat(hours.path("monday").path("openingTime").asText()).isEqualTo("08:00");
        assertThat(hours.path("wednesday").path("openingTime").isNull()).isTrue();
        assertThat(hours.path("friday").path("closingTime").asText()).isEqualTo("12:00");
    }

    @Test
    void zoneOpeningHoursAreSetReadAndDeleted() throws Exception {
        int zoneId = createZone("CONTENT", "Lobby " + unique());
        String zoneHours = HOURS + "/zones/" + zoneId;
        // A new zone has no hours before its first PUT.
        call(get(zoneHours), 404);

        call(put(zoneHours).contentType(MediaType.APPLICATION_JSON)
                .content("{\"name\":\"Lobby\",\"saturday\":{\"openingTime\":\"10:00\",\"closingTime\":\"14:00\"}}"), 204);
        JsonNode hours = data(call(get(zoneHours), 200));
        assertThat(hours.path("name").asText()).isEqualTo("Lobby");
        assertThat(hours.path("saturday").path("openingTime").asText()).isEqualTo("10:00");
        // A day that was never sent reads back with a null openingTime.
        assertThat(hours.path("monday").path("openingTime").isNull()).isTrue();

        call(delete(zoneHours), 204);
        call(get(zoneHours), 404);
        // A second delete finds nothing to remove and also answers 404.
        call(delete(zoneHours), 404);
        // For a zone id that does not exist, the error names the zone as not found.
        assertThat(error(call(get(HOURS + "/zones/" + Integer.MAX_VALUE), 404)).path("messageKey").asText())
                .isEqualTo("AXIS_AAM_ZONE_NOT_FOUND");
    }

    @Test
    void dayWithoutAValidTimeRangeIsRefused() throws Exception {
        int zoneId = createZone("CONTENT", "Bar " + unique());
        String zoneHours = HOURS + "/zones/" + zoneId;
        // 18:00 to 08:00 closes before it opens, 18:00 to 18:00 has no length, and an opening
        // without a closing has no range; all three are refused.
        call(put(zoneHours).contentType(MediaType.APPLICATION_JSON)
                .content("{\"tuesday\":{\"openingTime\":\"18:00\",\"closingTime\":\"08:00\"}}"), 400);
        call(put(zoneHours).contentType(MediaType.APPLICATION_JSON)
                .content("{\"tuesday\":{\"openingTime\":\"18:00\",\"closingTime\":\"18:00\"}}"), 400);
        call(put(zoneHours).contentType(MediaType.APPLICATION_JSON)
                .content("{\"tuesday\":{\"openingTime\":\"18:00\"}}"), 400);
        // nothing was stored
        call(get(zoneHours), 404);
    }
}
