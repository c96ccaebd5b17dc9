/*
 * Refreshes the used-port list through the web API, then checks that it holds this server's port
 * and leaves no refresh command pending. The remaining tests call ConfigService and PortService
 * directly, without HTTP. The global server multicast range and the speaker port must round-trip,
 * and an empty range is refused. The admin user is taken from the security context. A suggested
 * RTP port must be free until a source takes it, and a TLS suggestion for SIP is refused. Rows and
 * context the tests create are removed in finally blocks.
 */
package com.dortedex.aam.admin.globalsettings;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.dortedex.aam.admin.ApiTestBase;
import com.dortedex.aam.admin.api.json.GlobalServerJson;
import com.dortedex.aam.admin.api.json.NetManagementJson;
import com.dortedex.aam.admin.api.json.PortJson;
import com.dortedex.aam.admin.api.json.SipServerPortsJson;
import com.dortedex.aam.admin.service.ConfigService;
import com.dortedex.aam.admin.service.PortService;
import com.fasterxml.jackson.databind.JsonNode;

import cz.nn.common.spring.web.error.AxisErrorException;
import cz.nn.netspeaker.common.gen.enums.NetspkEAamPortOwner;
import cz.nn.netspeaker.common.gen.enums.SipEMsgTransport;

import java.util.List;
import java.util.concurrent.ThreadLocalRandom;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.web.server.LocalServerPort;
import org.springframework.http.HttpHeaders;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.core.userdetails.User;

/**
 * Used ports (with the engine stand-in's scan), and the public calls of ConfigService
 * and PortService.
 */
class PortsApiTest extends ApiTestBase {

    @LocalServerPort
    private int serverPort;

    @Autowired
    private ConfigService configService;

    @Autowired
    private PortService portService;

    @Test
    void refreshedUsedPortsHoldThisServersPort() throws Exception {
        // Here the refresh must answer exactly 204.
        mvc.perform(post("/webapi/v1/ipPortStat").header(HttpHeaders.AUTHORIZATION, bearer())).andExpect(status().isNoContent());
        String body = mvc.perform(get("/webapi/v1/ipPortStat").header(HttpHeaders.AUTHORIZATION, bearer()))
                .andExpect(status().isOk()).andReturn().getResponse().getContentAsString();

        JsonNode items = json.readTree(body).path("data").path("items");
        // The server's listening port must appear with protocol value 6.
        assertThat(items).anyMatch(p -> p.path("port").asInt() == serverPort && p.path("protocol").asInt() == 6);
        // At least one entry is flagged as own.
        assertThat(items).anyMatch(p -> p.path("own").asBoolean());
        // the refresh command is answered, so nothing is left to wait for
        assertThat(jdbc.queryForObject("select count(*) from aam_maintenance where command = 12 and state <> 0", Integer.class))
                .isZero();
    }

    @Test
    void globalServerRangeAndSpeakerPortAreStored() {
        int third = ThreadLocalRandom.current().nextInt(256);
        GlobalServerJson globalServer = new GlobalServerJson();
        globalServer.setMcastRange("239.88." + third + ".0-239.88." + third + ".15");
        configService.updateGlobalServer(globalServer);
        assertThat(configService.getGlobalServer().getMcastRange()).isEqualTo("239.88." + third + ".0-239.88." + third + ".15");

        NetManagementJson netManagement = configService.getNetManagement();
        // Writing back what was read must keep the speaker port, so an unchanged update changes
        // nothing.
        configService.updateNetManagement(netManagement);
        assertThat(configService.getNetManagement().getSpeakerPort()).isEqualTo(netManagement.getSpeakerPort());
    }

    @Test
    void globalServerRefusesEmptyRange() {
        GlobalServerJson globalServer = new GlobalServerJson();
        // An empty string is refused with AxisErrorException rather than stored as no range.
        globalServer.setMcastRange("");
        assertThatThrownBy(() -> configService.updateGlobalServer(globalServer)).isInstanceOf(AxisErrorException.class);
    }

    @Test
    void adminUserIsTheSignedInUser() {
        // getAdminuser reads the user from the thread's security context, so one is installed by
        // hand. The finally block clears it so later tests on this thread do not inherit it.
        SecurityContextHolder.getContext().setAuthentication(
                new UsernamePasswordAuthenticationToken(new User("admin", "unused", List.of()), null, List.of()));
        try {
            assertThat(configService.getAdminuser().getUsername()).isEqualTo("admin");
        } finally {
            SecurityContextHolder.clearContext();
        }
    }

    @Test
    void suggestedRtpPortIsFreeAndATakenOneClashes() {
        PortJson suggested = portService.suggestPort(SipEMsgTransport.UDP, NetspkEAamPortOwner.RTP_ENDPOINT, 1);
        assertThat(suggested.getPort()).isNotNull();

        // A row in aam_rtp_source takes the suggested port, so the suggestion and the check below
        // must now treat it as used.
        Integer sourceId = jdbc.queryForObject("insert into aam_rtp_source (port) values (?) returning id", Integer.class, suggested.getPort());
        try {
            // The next suggestion skips the port that has just been taken.
            assertThat(portService.suggestPort(SipEMsgTransport.UDP, NetspkEAamPortOwner.RTP_ENDPOINT, 1).getPort())
                    .isNotEqualTo(suggested.getPort());
            // With no source id, the port counts as taken by someone else, so the check throws
            // with code 409.
            assertThatThrownBy(() -> portService.checkPort(SipEMsgTransport.UDP, null, suggested.getPort(), NetspkEAamPortOwner.RTP_ENDPOINT, 1))
                    .isInstanceOf(AxisErrorException.class)
                    .satisfies(e -> assertThat(((AxisErrorException) e).getAxisErrorResponse().getError().getCode()).isEqualTo(409));
            // the source's own port is no clash for itself
            portService.checkPort(SipEMsgTransport.UDP, sourceId, suggested.getPort(), NetspkEAamPortOwner.RTP_ENDPOINT, 1);
        } finally {
            // The row is deleted even if an assertion fails, so the port is free for later tests.
            jdbc.update("delete from aam_rtp_source where id = ?", sourceId);
        }
    }

    @Test
    void sipServerPortsAndUnsupportedProtocol() {
        SipServerPortsJson ports = portService.suggestSipServerPorts();
        // UDP and TCP get the same port and TLS gets the next one; for example, a TCP port of 7000
        // means UDP 7000 and TLS 7001.
        assertThat(ports.getUdpPort()).isEqualTo(ports.getTcpPort());
        assertThat(ports.getTlsPort()).isEqualTo(ports.getTcpPort() + 1);

        // Suggesting a TLS port for the SIP owner is refused with code 400.
        assertThatThrownBy(() -> portService.suggestPort(SipEMsgTransport.TLS, NetspkEAamPortOwner.SIP, 1))
                .isInstanceOf(AxisErrorException.class)
                .satisfies(e -> assertThat(((AxisErrorException) e).getAxisErrorResponse().getError().getCode()).isEqualTo(400));
    }
}
