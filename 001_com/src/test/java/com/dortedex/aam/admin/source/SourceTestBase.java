/*
 * Gives source tests helpers that create sources through the web API and insert, with jdbc, the
 * rows the engine or the library scan would write, using call and data from ApiTestBase.
 * createRtpSource asks freeRtpPort for a port on every call, so each new RTP source gets a port
 * that no existing row claims at that moment. createPlaylistSource takes file ids, such as those
 * libraryItem returns, and builds the playlist JSON from them.
 */
package com.dortedex.aam.admin.source;

import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import com.dortedex.aam.admin.ApiTestBase;

import java.util.UUID;

import org.springframework.http.MediaType;

/**
 * Sources made through the web API with the admin's token, and the rows the engine or the library
 * scan would write (library files, hardware endpoints, devices with an input).
 */
abstract class SourceTestBase extends ApiTestBase {

    protected static final String SOURCES = "/webapi/v1/sources";

    /**
     * Takes the first twelve hex digits of a random UUID, so names made by different tests do not
     * clash in shared list queries.
     */
    protected static String unique() {
        return UUID.randomUUID().toString().replace("-", "").substring(0, 12);
    }

    /**
     * The lowest port of the RTP port range that no RTP source, SIP server or RTP interface uses.
     */
    protected int freeRtpPort() {
        // Expands every net_addr_range row of type 0 into its ports, with base being text that is
        // trimmed and cast, so base 5000 and size 3 give 5000..5002. It drops ports used by an RTP
        // source, by a SIP stack's UDP port, or lying inside an RTP interface's udpfrom..udpto
        // span. min then picks the lowest port left, and the query yields null when every port is
        // taken.
        return jdbc.queryForObject("select min(c.port) from net_addr_range r "
                + "cross join lateral generate_series(trim(r.base)::integer, trim(r.base)::integer + r.size - 1) c(port) "
                + "where r.type = 0 and not exists (select 1 from aam_rtp_source s where s.port = c.port) "
                + "and not exists (select 1 from sip_stack_cfg g where g.udp_port = c.port) "
                + "and not exists (select 1 from media_rtp_interface i where c.port between i.udpfrom and i.udpto)",
                Integer.class);
    }

    /**
     * A file of the library of that category (1 music, 3 announcement), as the library scan records it.
     */
    protected int libraryItem(int category, String title) {
        // Attaches the file to the lowest-id library of the category, with a fixed duration of
        // 2500 and the title plus .mp3 as its path, and returns the generated id.
        return jdbc.queryForObject("insert into aam_library_item (libraryid, path, duration, title) values "
                + "((select min(id) from aam_library where category = ?), ?, 2500, ?) returning id", Integer.class,
                category, title + ".mp3", title);
    }

    /**
     * A hardware audio endpoint of the first node, as the engine reports it.
     */
    protected int hwEndpoint(String name) {
        // Binds the endpoint to the lowest-id row of db_itf_instances and returns the generated
        // id.
        return jdbc.queryForObject("insert into media_hw_endpoint (name, nodeid) values (?, "
                + "(select min(id) from db_itf_instances)) returning id", Integer.class, name);
    }

    protected int createSource(String body) throws Exception {
        // Expects status 201 and reads the new source's id from the response's data.
        return data(call(post(SOURCES).contentType(MediaType.APPLICATION_JSON).content(body), 201)).path("id").asInt();
    }

    protected int createRtpSource(String name) throws Exception {
        return createSource("{\"name\":\"" + name + "\",\"sourceType\":\"RTP\",\"category\":\"MUSIC\","
                + "\"rtp\":{\"listeningPort\":" + freeRtpPort() + "}}");
    }

    protected int createPlaylistSource(String name, int... fileIds) throws Exception {
        StringBuilder items = new StringBuilder();
        for (int fileId : fileIds) {
            // Puts a comma only before items after the first, so ids 4 and 7 give
            // {"fileId":4},{"fileId":7} and no ids give an empty items array.
            items.append(items.length() == 0 ? "" : ",").append("{\"fileId\":").append(fileId).append('}');
        }
        return createSource("{\"name\":\"" + name + "\",\"sourceType\":\"PLAYLIST\",\"category\":\"MUSIC\","
                + "\"playlist\":{\"shuffle\":false,\"repeat\":true,\"items\":[" + items + "]}}");
    }
}
