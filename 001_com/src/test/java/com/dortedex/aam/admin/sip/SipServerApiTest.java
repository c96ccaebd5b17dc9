/*
 * Drives the SIP server endpoints through MockMvc and checks with jdbc the rows a server creates
 * and removes. One test walks the full life of a server, and one shows that each refused request
 * leaves no row behind. A third uses SipClientService and SipTrunkService directly to put a client
 * and a trunk on a server before deleting it through the API. The test's own web server port comes
 * from LocalServerPort and serves as a port the port scan reports as in use.
 */
package com.dortedex.aam.admin.sip;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.put;

import com.dortedex.aam.admin.apiweb.v1.controller.sipserver.SipServerClientJson;
import com.dortedex.aam.admin.apiweb.v1.controller.sipserver.SipServerTrunkJson;
import com.dortedex.aam.admin.service.telephony.SipClientService;
import com.dortedex.aam.admin.service.telephony.SipTrunkService;
import com.fasterxml.jackson.databind.JsonNode;

import org.junit.jupiter.api.Test;
import org.openapitools.jackson.nullable.JsonNullable;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.web.server.LocalServerPort;
import org.springframework.http.MediaType;

/**
 * SIP servers through the web API, with the rows a server owns and the trunk the engine's
 * account state names.
 */
class SipServerApiTest extends SipTestBase {

    /**
     * Port of the running test server. After a scan it is listed as in use, so a SIP server asking
     * for it is refused.
     */
    @LocalServerPort
    private int serverPort;

    @Autowired
    private SipClientService sipClientService;

    @Autowired
    private SipTrunkService sipTrunkService;

    @Test
    void sipServerCanBeCreatedReadListedChangedAndDeleted() throws Exception {
        String name = "sip " + unique();
        JsonNode created = data(call(post(SIP_SERVERS).contentType(MediaType.APPLICATION_JSON)
                .content("{\"name\":\"" + name + "\",\"domain\":\"sip.invalid\",\"srtpMode\":\"DISABLE\"}"), 201));
        int id = created.path("id").asInt();
        assertThat(created.path("name").asText()).isEqualTo(name);
        assertThat(created.path("authRequired").asBoolean()).isTrue();
        assertThat(created.path("srtpMode").asText()).isEqualTo("DISABLE");
        assertThat(jdbc.queryForObject("select count(*) from media_rtp_codec where virtaddr = ?", Integer.class, id)).isEqualTo(4);
        assertThat(jdbc.queryForObject("select realm from sec_digest_realms where owner_id = ? and owner_type = 0",
                String.class, id)).isEqualTo("registrar@sip.invalid");

        JsonNode list = data(call(get(SIP_SERVERS), 200)).path("items");
        assertThat(list).anyMatch(s -> s.path("id").asInt() == id && s.path("name").asText().equals(name));

        // PUT replaces name, domain and callDuration, and each one comes back as sent.
        call(put(SIP_SERVERS + "/" + id).contentType(MediaType.APPLICATION_JSON)
                .content("{\"name\":\"" + name + " 2\",\"domain\":\"sip2.invalid\",\"callDuration\":90}"), 204);
        JsonNode server = data(call(get(SIP_SERVERS + "/" + id), 200));
        assertThat(server.path("name").asText()).isEqualTo(name + " 2");
        assertThat(server.path("domain").asText()).isEqualTo("sip2.invalid");
        assertThat(server.path("callDuration").asInt()).isEqualTo(90);
        // a transport switched on without a port takes the stored or the default port
        call(put(SIP_SERVERS + "/" + id).contentType(MediaType.APPLICATION_JSON)
                .content("{\"name\":\"" + name + " 2\",\"domain\":\"sip2.invalid\",\"tcpEnabled\":true}"), 204);
        assertThat(data(call(get(SIP_SERVERS + "/" + id), 200)).path("tcpPort").asInt()).isEqualTo(5060);

        call(delete(SIP_SERVERS + "/" + id), 204);
        call(get(SIP_SERVERS + "/" + id), 404);
        // Each entry names a table and its key column, so a query reads, for example, select
        // count(*) from ps_virt_addr where virtaddr = ? with the server id. All of them must be
        // empty after the delete.
        for (String table : new String[] {"ps_virt_addr where virtaddr", "sip_stack_cfg where port", "cct_ports where id",
                "media_rtp_codec where virtaddr", "media_rtp_interface where virtaddr", "net_interface_bind where objectid"}) {
            assertThat(jdbc.queryForObject("select count(*) from " + table + " = ?", Integer.class, id)).as(table).isZero();
        }
    }

    @Test
    void refusedRequestsChangeNothing() throws Exception {
        String name = "sip " + unique();
        // the port this server listens on is in use, as the engine's port scan reports it
        call(post("/webapi/v1/ipPortStat"), 204);
        // Posting to ipPortStat runs the scan first, so the listing includes the test server's
        // port.
        assertThat(data(call(get("/webapi/v1/ipPortStat"), 200)).path("items"))
                .anyMatch(p -> p.path("port").asInt() == serverPort && p.path("protocol").asInt() == 6);
        // Each of these gives 400: a TCP port already in use, one port for both TCP and TLS, and a
        // missing domain. Afterwards no ps_virt_addr row with the name exists.
        call(post(SIP_SERVERS).contentType(MediaType.APPLICATION_JSON).content("{\"name\":\"" + name
                + "\",\"domain\":\"sip.invalid\",\"tcpEnabled\":true,\"tcpPort\":" + serverPort + "}"), 400);
        call(post(SIP_SERVERS).contentType(MediaType.APPLICATION_JSON).content("{\"name\":\"" + name
                + "\",\"domain\":\"sip.invalid\",\"tcpEnabled\":true,\"tcpPort\":45061,\"tlsEnabled\":true,\"tlsPort\":45061}"), 400);
        call(post(SIP_SERVERS).contentType(MediaType.APPLICATION_JSON).content("{\"name\":\"" + name + "\"}"), 400);
        assertThat(jdbc.queryForObject("select count(*) from ps_virt_addr where name = ?", Integer.class, name)).isZero();

        int id = createSipServer("sip-" + unique());
        // A callDuration of 3601 gives 422, and active_tout in the server's sip_stack_cfg row
        // stays 0, so the refused PUT wrote nothing.
        call(put(SIP_SERVERS + "/" + id).contentType(MediaType.APPLICATION_JSON)
                .content("{\"name\":\"" + name + "\",\"domain\":\"sip.invalid\",\"callDuration\":3601}"), 422);
        assertThat(jdbc.queryForObject("select active_tout from sip_stack_cfg where port = ?", Integer.class, id)).isZero();

        // An unknown id gives 404 for both read and delete.
        call(get(SIP_SERVERS + "/999999999"), 404);
        call(delete(SIP_SERVERS + "/999999999"), 404);
        call(delete(SIP_SERVERS + "/" + id), 204);
    }

    @Test
    void deletingServerRemovesItsClientsAndTrunks() throws Exception {
        int id = createSipServer("sip-" + unique());
        SipServerClientJson client = new SipServerClientJson();
        client.setName(JsonNullable.of("desk"));
        client.setUserId(JsonNullable.of("sip" + unique()));
        client.setDisabled(JsonNullable.of(false));
        // The client is made through SipClientService; the trunk is inserted by hand as a type 1
        // sip_stack_users row on the same server.
        int clientId = sipClientService.createClient(id, client);
        // a trunk account with the registration state the engine reports for it
        int trunkId = jdbc.queryForObject("insert into sip_stack_users (descr, type, port, userinfo, registration_enable) "
                + "values ('pbx', 1, ?, '500', true) returning id", Integer.class, id);
        jdbc.update("insert into sip_stack_netitf_account_state (id, nodeid, reg_status) values (?, 1, '200 OK')", trunkId);

        // getTrunk reports descr as the name and reads the registration status from the state row
        // keyed by the trunk id.
        SipServerTrunkJson trunk = sipTrunkService.getTrunk(id, trunkId);
        assertThat(trunk.getName()).isEqualTo("pbx");
        assertThat(trunk.isRegistration()).isTrue();
        assertThat(trunk.getRegStatus()).isEqualTo("200 OK");
        // A client's id is not a trunk, so getTrunk refuses it with 409.
        assertThat(statusOf(() -> sipTrunkService.getTrunk(id, clientId))).isEqualTo(409);
        jdbc.update("delete from sip_stack_netitf_account_state where id = ?", trunkId);

        call(delete(SIP_SERVERS + "/" + id), 204);
        // Deleting the server removes both of its SIP users, the client and the trunk, together
        // with the client's cct_stations rows.
        assertThat(jdbc.queryForObject("select count(*) from sip_stack_users where id in (?, ?)", Integer.class, clientId, trunkId))
                .isZero();
        assertThat(jdbc.queryForObject("select count(*) from cct_stations where owner_terminalid = ?", Integer.class, clientId))
                .isZero();
    }
}
