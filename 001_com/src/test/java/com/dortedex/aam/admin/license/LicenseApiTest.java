/*
 * Exercises the licence endpoints under globalSettings through MockMvc with the base class's
 * bearer token, checking the responses against the lic_* and aam_* tables through JDBC. With no
 * valid licence installed, the state reads INVALID and uploads are refused with 422. Rows the
 * tests add are told apart by a random UUID or id. LicenseAuthenticationManager is also
 * constructed directly over the DAO, to check isLicensed and its path gate without going through
 * the HTTP security chain.
 */
package com.dortedex.aam.admin.license;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.multipart;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.header;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.dortedex.aam.admin.ApiTestBase;
import com.dortedex.aam.admin.config.LicenseAuthenticationManager;
import com.dortedex.aam.admin.orm.dao.LicAxisLicenceStatesDao;
import com.fasterxml.jackson.databind.JsonNode;

import cz.nn.netspeaker.common.gen.enums.LicEState;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpHeaders;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockMultipartFile;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.authority.AuthorityUtils;
import org.springframework.security.web.access.intercept.RequestAuthorizationContext;

/**
 * Licence: the state read from the lic_* tables, uploads that the licence
 * manager stand-in refuses, the downloads, the computer id and the (unwired) licence gate.
 */
class LicenseApiTest extends ApiTestBase {

    private static final String URL = "/webapi/v1/globalSettings";

    @Autowired
    private LicAxisLicenceStatesDao licAxisLicenceStatesDao;

    @Test
    void unlicensedStateIsReported() throws Exception {
        mvc.perform(get(URL + "/license").header(HttpHeaders.AUTHORIZATION, bearer()))
                .andExpect(status().isOk())
                .andExpect(jsonPath("$.data.stateStatus").value("INVALID"));
    }

    @Test
    void uploadIsRefusedByTheLicenceManager() throws Exception {
        // Random content lets the stored row be found again by its data column.
        String text = "licence-" + UUID.randomUUID();
        // The refusal is 422 with a status key; the second error entry carries the resulting
        // state.
        mvc.perform(multipart(URL + "/license/upload").file(licenceFile(text)).header(HttpHeaders.AUTHORIZATION, bearer()))
                .andExpect(status().isUnprocessableEntity())
                .andExpect(jsonPath("$.error.messageKey").value("AXIS_AAM_LICENSE_STATUS"))
                .andExpect(jsonPath("$.error.errors[1].location").value("STATE"))
                .andExpect(jsonPath("$.error.errors[1].reason").value("INVALID"));

        // The refused upload is still recorded, with the INVALID code as its state.
        assertThat(jdbc.queryForObject("select state from lic_sources_installed where data = ?", Integer.class, text))
                .isEqualTo(LicEState.INVALID.getCode());
        // a refused upload gives no licence file to download
        mvc.perform(get(URL + "/currentlicense/download").header(HttpHeaders.AUTHORIZATION, bearer()))
                .andExpect(status().isNotFound());
    }

    @Test
    void emptyUploadIsInvalidAtOnce() throws Exception {
        // The row count is taken before the upload to show that an empty upload stores nothing at
        // all.
        Integer before = jdbc.queryForObject("select count(*) from lic_sources_installed", Integer.class);
        mvc.perform(multipart(URL + "/license/upload").file(licenceFile("")).header(HttpHeaders.AUTHORIZATION, bearer()))
                .andExpect(status().isUnprocessableEntity())
                .andExpect(jsonPath("$.error.messageKey").value("AXIS_AAM_LICENSE_INVALID"))
                .andExpect(jsonPath("$.error.errors[0].reason").value("INVALID_LICENCE"));
        assertThat(jdbc.queryForObject("select count(*) from lic_sources_installed", Integer.class)).isEqualTo(before);
    }

    @Test
    void systemDescriptionIsDownloaded() throws Exception {
        byte[] file = mvc.perform(get(URL + "/license/download").header(HttpHeaders.AUTHORIZATION, bearer()))
                .andExpect(status().isOk())
                .andExpect(header().string(HttpHeaders.CONTENT_DISPOSITION, "attachment; filename=license.json"))
                .andReturn().getResponse().getContentAsByteArray();

        JsonNode description = json.readTree(file).path("systemDescription");
        // The alias is the name of the site whose device uuid matches the global property;
        // queryForObject needs exactly one such row.
        assertThat(description.path("alias").asText())
                .isEqualTo(jdbc.queryForObject("select s.name from aam_site s join aam_dev d on d.siteid = s.id"
                        + " join aam_global_prop g on g.uuid = d.uuid", String.class));
        assertThat(description.path("state").path("state").asText()).isEqualTo("NON_LICENSED");
        assertThat(description.path("units").size()).isPositive();
        // A trailing Z means the date is written in UTC.
        assertThat(description.path("updatedDate").asText()).endsWith("Z");
    }

    @Test
    void computerIdIsTheMachineId() throws Exception {
        Path machineId = Path.of("/etc/machine-id");
        // The expected result depends on the host: the trimmed, upper-cased machine-id when the
        // file is readable and not blank, otherwise 404.
        if (Files.isReadable(machineId) && !Files.readString(machineId).isBlank()) {
            mvc.perform(get(URL + "/computerid").header(HttpHeaders.AUTHORIZATION, bearer()))
                    .andExpect(status().isOk())
                    .andExpect(jsonPath("$.data.computerId").value(Files.readString(machineId).trim().toUpperCase()));
        } else {
            mvc.perform(get(URL + "/computerid").header(HttpHeaders.AUTHORIZATION, bearer()))
                    .andExpect(status().isNotFound());
        }
    }

    @Test
    void stateRowOfTheLicenceManagerIsReadButLicensesNothing() throws Exception {
        // Truncated to seconds because validTo is written without fractions, as the pattern below
        // shows.
        LocalDateTime expiry = LocalDateTime.now().plusDays(30).truncatedTo(ChronoUnit.SECONDS);
        // A random id between 900000 and 989999 keeps clear of other rows in the table.
        int id = 900_000 + (int) (Math.random() * 90_000);
        // The node id is the lowest active instance, so the row belongs to an existing node.
        jdbc.update("insert into lic_axis_licence_states (id, nodeid, oem, lic_state, lic_expiry)"
                + " values (?, (select min(id) from db_itf_active_instances), false, 1, ?)", id, Timestamp.valueOf(expiry));
        try {
            mvc.perform(get(URL + "/license").header(HttpHeaders.AUTHORIZATION, bearer()))
                    .andExpect(status().isOk())
                    .andExpect(jsonPath("$.data.stateStatus").value("INVALID"))
                    .andExpect(jsonPath("$.data.validTo").value(expiry.format(DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss"))))
                    .andExpect(jsonPath("$.data.oem").value(false));
            // The row's expiry and oem flag are reported, yet the state stays INVALID and
            // isLicensed stays false.
            assertThat(new LicenseAuthenticationManager(licAxisLicenceStatesDao).isLicensed()).isFalse();
        } finally {
            // Runs even when an assertion fails, so the row never outlives the test.
            jdbc.update("delete from lic_axis_licence_states where id = ?", id);
        }
    }

    @Test
    void gateLetsOnlyListedPathsThroughWhileUnlicensed() {
        // While unlicensed, an authenticated caller may reach zones and the licence upload but not
        // jobs, and a null authentication is always refused.
        LicenseAuthenticationManager gate = new LicenseAuthenticationManager(licAxisLicenceStatesDao);
        Authentication admin = new UsernamePasswordAuthenticationToken("admin", null, AuthorityUtils.createAuthorityList("AAM_WEB_API"));

        assertThat(gate.check(() -> admin, context("/webapi/v1/zones/1")).isGranted()).isTrue();
        assertThat(gate.check(() -> admin, context("/webapi/v1/globalSettings/license/upload")).isGranted()).isTrue();
        assertThat(gate.check(() -> admin, context("/webapi/v1/jobs")).isGranted()).isFalse();
        assertThat(gate.check(() -> null, context("/webapi/v1/zones")).isGranted()).isFalse();
    }

    private static RequestAuthorizationContext context(String path) {
        // Only the method and path are set, since the gate decides by path.
        return new RequestAuthorizationContext(new MockHttpServletRequest("GET", path));
    }

    private static MockMultipartFile licenceFile(String text) {
        return new MockMultipartFile("file", "licence.key", "text/plain", text.getBytes(StandardCharsets.UTF_8));
    }
}
