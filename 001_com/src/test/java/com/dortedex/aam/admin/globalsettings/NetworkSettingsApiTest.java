/*
 * Covers the network settings web API. An interface address is assigned to a node with a type, and
 * the node list is read back. It also checks listing addresses and their types, switching Bonjour,
 * the multicast range, and the HTTP port, certificate and minimum TLS protocol of web access. Each
 * check reads back through the data envelope, and one reads the stored code from net_web_proxy.
 * items turns data.items into a list; for the tests that use it, the node, address and type lists
 * must not be empty.
 */
package com.dortedex.aam.admin.globalsettings;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.put;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.dortedex.aam.admin.ApiTestBase;
import com.fasterxml.jackson.databind.JsonNode;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadLocalRandom;

import org.junit.jupiter.api.Test;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.test.web.servlet.ResultActions;

/**
 * Network settings: nodes and interface assignment, interface addresses, Bonjour,
 * multicast range and web access.
 */
class NetworkSettingsApiTest extends ApiTestBase {

    @Test
    void interfaceIsAssignedToNode() throws Exception {
        // Takes the first node and the first address; get(0) fails if either list is empty.
        int nodeId = items("/webapi/v1/globalSettings/nodes").get(0).path("id").asInt();
        int addrId = items("/webapi/v1/network/netInterfaceAddrs").get(0).path("netInterfaceAddrId").asInt();
        int typeId = typeId("STREAMING");

        putJson("/webapi/v1/globalSettings/nodes/" + nodeId + "/interface", "{\"netInterfaceAddrList\":[{\"netInterfaceAddrId\":"
                + addrId + ",\"netInterfaceAddrTypeId\":" + typeId + "}]}").andExpect(status().isNoContent());

        // The node is found again by id. orElseThrow fails the test if it is no longer listed.
        JsonNode node = items("/webapi/v1/globalSettings/nodes").stream().filter(n -> n.path("id").asInt() == nodeId).findFirst().orElseThrow();
        // The check compares JSON text, so it depends on addrId being written before typeId with
        // no spaces.
        assertThat(node.path("netInterfaceAddrList").toString())
                .contains("{\"netInterfaceAddrId\":" + addrId + ",\"netInterfaceAddrTypeId\":" + typeId + "}");
    }

    @Test
    void interfaceAddressesAndTypesAreListed() throws Exception {
        assertThat(items("/webapi/v1/network/netInterfaceAddrs")).anyMatch(a -> a.path("ipAddress").asText().equals("0.0.0.0"));
        int nodeId = items("/webapi/v1/globalSettings/nodes").get(0).path("id").asInt();
        // Only that the nodeId filter is accepted with 200 is checked, not what it returns.
        mvc.perform(get("/webapi/v1/network/netInterfaceAddrs").param("nodeId", String.valueOf(nodeId))
                .header(HttpHeaders.AUTHORIZATION, bearer())).andExpect(status().isOk());
        assertThat(items("/webapi/v1/network/netInterfaceAddrTypes")).extracting(t -> t.path("type").asText())
                .contains("ANY", "STREAMING", "PAGING");
    }

    @Test
    void bonjourIsSwitchedOnAndOff() throws Exception {
        putJson("/webapi/v1/network/bonjourGlob", "{\"bonjourEnabled\":true}").andExpect(status().isNoContent());
        JsonNode bonjour = data("/webapi/v1/network/bonjourGlob");
        assertThat(bonjour.path("bonjourEnabled").asBoolean()).isTrue();
        // Once enabled, Bonjour reports a non-empty instance name.
        assertThat(bonjour.path("instanceName").asText()).isNotEmpty();

        putJson("/webapi/v1/network/bonjourGlob", "{\"bonjourEnabled\":false}").andExpect(status().isNoContent());
        assertThat(data("/webapi/v1/network/bonjourGlob").path("bonjourEnabled").asBoolean()).isFalse();
    }

    @Test
    void multicastRangeIsStoredAndNeedsBothEnds() throws Exception {
        String start = "239.77." + ThreadLocalRandom.current().nextInt(256) + ".0";
        String end = start.substring(0, start.length() - 1) + "255";
        putJson("/webapi/v1/globalSettings/mcastRange", "{\"startIPAddress\":\"" + start + "\",\"endIPAddress\":\"" + end + "\"}")
                .andExpect(status().isNoContent());
        JsonNode range = data("/webapi/v1/globalSettings/mcastRange");
        assertThat(range.path("startIPAddress").asText()).isEqualTo(start);
        assertThat(range.path("endIPAddress").asText()).isEqualTo(end);

        putJson("/webapi/v1/globalSettings/mcastRange", "{\"startIPAddress\":\"239.78.0.0\"}")
                .andExpect(status().isBadRequest())
                .andExpect(jsonPath("$.error.errors[0].location").value("endAddress"));
        // The refused save left the stored start address unchanged.
        assertThat(data("/webapi/v1/globalSettings/mcastRange").path("startIPAddress").asText()).isEqualTo(start);
    }

    @Test
    void webAccessPortIsStored() throws Exception {
        JsonNode original = data("/webapi/v1/network/webAccess");
        // A port from 8100 to 8899.
        int port = 8100 + ThreadLocalRandom.current().nextInt(800);

        putJson("/webapi/v1/network/webAccess", "{\"httpEnabled\":true,\"httpPort\":" + port + "}").andExpect(status().isNoContent());
        JsonNode webAccess = data("/webapi/v1/network/webAccess");
        assertThat(webAccess.path("httpEnabled").asBoolean()).isTrue();
        assertThat(webAccess.path("httpPort").asInt()).isEqualTo(port);
        // httpsPort was not sent, so it keeps its previous value.
        assertThat(webAccess.path("httpsPort")).isEqualTo(original.path("httpsPort"));

        // Only the port is restored; httpEnabled stays true after this test.
        putJson("/webapi/v1/network/webAccess", "{\"httpPort\":" + original.path("httpPort").asInt() + "}")
                .andExpect(status().isNoContent());
    }

    @Test
    void webAccessRefusesUnknownCertificate() throws Exception {
        // No certificate has this id, so the error points at tlsCertId.
        putJson("/webapi/v1/network/webAccess", "{\"tlsCertId\":2000000000}")
                .andExpect(status().isBadRequest())
                .andExpect(jsonPath("$.error.errors[0].location").value("tlsCertId"));
    }

    @Test
    void webAccessMinimumTlsProtocolIsStoredByItsCode() throws Exception {
        putJson("/webapi/v1/network/webAccess", "{\"tlsMinProtocol\":\"TLS_1_2\"}").andExpect(status().isNoContent());
        // TLS_1_2 is stored as code 2 in the single net_web_proxy row with id 1, and it is read
        // back as the name.
        assertThat(jdbc.queryForObject("select tlsminprotocol from net_web_proxy where id = 1", Integer.class)).isEqualTo(2);
        assertThat(data("/webapi/v1/network/webAccess").path("tlsMinProtocol").asText()).isEqualTo("TLS_1_2");
    }

    /**
     * Looks up a type's id by its name; orElseThrow fails the test if the name is not listed.
     */
    private int typeId(String type) throws Exception {
        return items("/webapi/v1/network/netInterfaceAddrTypes").stream().filter(t -> t.path("type").asText().equals(type))
                .findFirst().orElseThrow().path("id").asInt();
    }

    private ResultActions putJson(String url, String body) throws Exception {
        return mvc.perform(put(url).header(HttpHeaders.AUTHORIZATION, bearer())
                .contentType(MediaType.APPLICATION_JSON).content(body));
    }

    private JsonNode data(String url) throws Exception {
        String body = mvc.perform(get(url).header(HttpHeaders.AUTHORIZATION, bearer()))
                .andExpect(status().isOk()).andReturn().getResponse().getContentAsString();
        return json.readTree(body).path("data");
    }

    private List<JsonNode> items(String url) throws Exception {
        List<JsonNode> items = new ArrayList<>();
        data(url).path("items").forEach(items::add);
        return items;
    }
}
