/*
 * Checks the media hardware routes. A media_hw_endpoint row is inserted by SQL on the first
 * db_itf_instances node, found in the list with its node name, and then moved between physical
 * zones. zonesOf reads membership from aam_zone_sink through the endpoint's monitor sink, so the
 * assertions see what the API wrote.
 */
package com.dortedex.aam.admin.device;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.put;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.Test;

/**
 * Media hardware endpoints: the engine reports them; the web API lists them and puts them
 * into physical zones through their monitor sink.
 */
class MediaHwApiTest extends DeviceTestBase {

    private static final String MEDIA_HWS = "/webapi/v1/mediaHws";

    @Test
    void endpointsAreListedAndAssignedToZones() throws Exception {
        String name = "Line out " + UUID.randomUUID();
        // The endpoint hangs on the smallest node id, so db_itf_instances must not be empty.
        int hwId = jdbc.queryForObject("insert into media_hw_endpoint (name, nodeid) "
                + "values (?, (select min(id) from db_itf_instances)) returning id", Integer.class, name);
        // The node name is read back here to compare with the nodeName field in the list.
        String nodeName = jdbc.queryForObject("select name from db_itf_instances where id = "
                + "(select nodeid from media_hw_endpoint where id = ?)", String.class, hwId);

        JsonNode endpoint = null;
        // Scans all items, since other endpoints are listed too; a later match would overwrite an
        // earlier one.
        for (JsonNode item : data(call(get(MEDIA_HWS), 200)).path("items")) {
            if (item.path("id").asInt() == hwId) {
                endpoint = item;
            }
        }
        assertThat(endpoint).isNotNull();
        assertThat(endpoint.path("name").asText()).isEqualTo(name);
        assertThat(endpoint.path("nodeName").asText()).isEqualTo(nodeName);

        int first = createPhysicalZone(name + " first");
        int second = createPhysicalZone(name + " second");
        // Unlike the sinks route, this put answers 200.
        call(put(MEDIA_HWS + "/" + hwId + "/assignedzones/" + first), 200);
        assertThat(zonesOf(hwId)).containsExactly(first);
        // Assigning a second zone replaces the first, so the endpoint sits in one zone at a time.
        call(put(MEDIA_HWS + "/" + hwId + "/assignedzones/" + second), 200);
        assertThat(zonesOf(hwId)).containsExactly(second);

        // Removing a zone the endpoint no longer belongs to gives 404.
        call(delete(MEDIA_HWS + "/" + hwId + "/assignedzones/" + first), 404);
        call(delete(MEDIA_HWS + "/" + hwId + "/assignedzones/" + second), 200);
        assertThat(zonesOf(hwId)).isEmpty();
    }

    @Test
    void unknownEndpointIsNotFound() throws Exception {
        int zone = createPhysicalZone("No hw " + UUID.randomUUID());
        // Integer.MAX_VALUE serves as an id no endpoint row has.
        call(put(MEDIA_HWS + "/" + Integer.MAX_VALUE + "/assignedzones/" + zone), 404);
        call(delete(MEDIA_HWS + "/" + Integer.MAX_VALUE + "/assignedzones/" + zone), 404);
    }

    /**
     * Zones of the endpoint's monitor sink (type HW_ENDPOINT = 64, propid = endpoint).
     */
    private List<Integer> zonesOf(int hwId) {
        // Ordering by the membership id lists zones in the order they were assigned.
        return jdbc.queryForList("select zs.zoneid from aam_zone_sink zs join aam_dev_sink ds on ds.id = zs.sinkid "
                + "where ds.type = 64 and ds.propid = ? order by zs.id", Integer.class, hwId);
    }
}
