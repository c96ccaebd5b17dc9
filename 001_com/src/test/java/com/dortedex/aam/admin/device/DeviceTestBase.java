/*
 * Seeds devices by SQL: discover writes aam_dis_dev, assign writes aam_dev plus one aam_dev_sink,
 * and newSpeaker chains both with a fresh MAC and IP. createPhysicalZone goes through the zones
 * endpoint instead, so zones come from the application itself.
 */
package com.dortedex.aam.admin.device;

import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import com.dortedex.aam.admin.ApiTestBase;

import java.util.concurrent.ThreadLocalRandom;

import org.springframework.http.MediaType;

/**
 * Devices as the engine leaves them after discovery (aam_dis_dev) and assignment (aam_dev with one
 * sink), zones made through the web API, and calls with the admin's token.
 */
abstract class DeviceTestBase extends ApiTestBase {

    /**
     * A MAC as the validator wants it: 12 uppercase hex digits, locally administered.
     */
    protected static String newMac() {
        // "02" followed by a random value below 2^40 as 10 zero-padded hex digits. For example,
        // 0xABCDE becomes "00000ABCDE", which gives "0200000ABCDE".
        return String.format("02%010X", ThreadLocalRandom.current().nextLong(0x100_0000_0000L));
    }

    protected void discover(String mac, String ipAddress) {
        jdbc.update("insert into aam_dis_dev (stringid, ipaddr, fwversion, productname, type, status) "
                + "values (?, ?, '1.2.3', 'C2005 test speaker', 2, 2)", mac, ipAddress);
    }

    /**
     * The assigned record of a discovered device with one sink; gives the sink id.
     */
    protected int assign(String mac, String name) {
        Integer devId = jdbc.queryForObject("insert into aam_dev (stringid, name, siteid, type, status) "
                + "values (?, ?, (select min(id) from aam_site), 2, 2) returning id", Integer.class, mac, name);
        // The sink is named after the device plus " sink", and its id is what callers get back.
        return jdbc.queryForObject("insert into aam_dev_sink (devid, name) values (?, ?) returning id", Integer.class,
                devId, name + " sink");
    }

    protected int newSpeaker(String name) {
        String mac = newMac();
        discover(mac, "10.1.2.3");
        return assign(mac, name);
    }

    protected int createPhysicalZone(String name) throws Exception {
        // Creates the zone with 201 expected and reads the new id from the response data.
        return data(call(post("/webapi/v1/zones").param("type", "PHYSICAL").contentType(MediaType.APPLICATION_JSON)
                .content("{\"name\":\"" + name + "\"}"), 201)).path("id").asInt();
    }
}
