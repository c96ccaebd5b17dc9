/*
 * Reads /api/serverInfo with digest and checks four fields: the site name must be that of the
 * lowest-id site, the API version list must be exactly 1.0 then 1.1, the server version must be
 * non-empty, and licensing must be false.
 */
package com.dortedex.aam.admin.operationalapi;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * Server info at the unversioned /api/serverInfo.
 */
class ServerInfoApiTest extends OperationalApiTestBase {

    @Test
    void serverInfoDescribesTheSiteAndTheServer() throws Exception {
        JsonNode info = api(200, () -> get("/api/serverInfo"));
        assertEquals(jdbc.queryForObject("select name from aam_site where id = (select min(id) from aam_site)", String.class),
                info.path("siteName").asText());
        // List equality also checks order, so 1.0 must come before 1.1.
        assertEquals(List.of("1.0", "1.1"), json.convertValue(info.path("apiVersions"), List.class));
        assertFalse(info.path("serverVersion").asText().isEmpty());
        // the licence manager stand-in never licenses the server
        assertEquals(false, info.path("licensingStatus").asBoolean());
    }
}
