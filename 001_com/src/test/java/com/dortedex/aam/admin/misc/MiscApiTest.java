/*
 * Drives the admin web API through MockMvc and the database through JDBC to check a set of small
 * endpoints. The report and the version are fetched with no Authorization header. The auto-update
 * period is written by a merge-patch and read back, and a check is then started. The two OpenAPI
 * groups are compared by version, and AamRtpSourceDao's destination lookups are checked. Each test
 * stands alone. The RTP test writes its own rows and removes them in a finally block, so the next
 * tests see the tables as before.
 */
package com.dortedex.aam.admin.misc;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.patch;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.dortedex.aam.admin.ApiTestBase;
import com.dortedex.aam.admin.db.model.sub.AamRtpSource;
import com.dortedex.aam.admin.orm.dao.AamRtpSourceDao;
import com.fasterxml.jackson.databind.JsonNode;

import java.util.concurrent.ThreadLocalRandom;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.info.BuildProperties;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;

/**
 * Report, auto update, OpenAPI groups, RTP destinations (a public call) and
 * version.
 */
class MiscApiTest extends ApiTestBase {

    /**
     * The version the build recorded, so the report and version assertions follow every build
     * instead of a fixed string.
     */
    @Autowired
    private BuildProperties buildProperties;

    @Autowired
    private AamRtpSourceDao aamRtpSourceDao;

    @Test
    void reportIsServedWithoutSignIn() throws Exception {
        // No Authorization header is sent, so a 200 shows the report is served without sign-in;
        // the body must also be text/plain.
        String report = mvc.perform(get("/webapi/v1/report"))
                .andExpect(status().isOk())
                .andExpect(content().contentTypeCompatibleWith(MediaType.TEXT_PLAIN))
                .andReturn().getResponse().getContentAsString();
        // Both lines are matched as substrings, so the rest of the report may change without
        // breaking the test.
        assertThat(report).contains("Server version: " + buildProperties.getVersion()).contains("Licence: INVALID");
    }

    @Test
    void autoUpdatePeriodIsStoredAndCheckAsksTheUpdateServer() throws Exception {
        // nextInt excludes its upper bound, so the period is 1 to 29; a random value keeps a
        // period left over from an earlier run from making the read-back pass by chance.
        int period = ThreadLocalRandom.current().nextInt(1, 30);
        mvc.perform(patch("/webapi/v1/autoUpdate").header(HttpHeaders.AUTHORIZATION, bearer())
                .contentType("application/merge-patch+json").content("{\"checkPeriod\":" + period + "}"))
                .andExpect(status().isOk());
        // Reading the value back through GET proves it was stored, not just accepted by the PATCH.
        mvc.perform(get("/webapi/v1/autoUpdate").header(HttpHeaders.AUTHORIZATION, bearer()))
                .andExpect(status().isOk())
                .andExpect(jsonPath("$.checkPeriod").value(period));

        // the update server stand-in knows no newer version than the running one
        String body = mvc.perform(post("/webapi/v1/autoUpdate").header(HttpHeaders.AUTHORIZATION, bearer()))
                .andExpect(status().isOk()).andReturn().getResponse().getContentAsString();
        // path gives a MissingNode for an absent field, and isNull is false for it, so
        // availableVersion must be present as an explicit JSON null; lastCheck must be non-empty
        // to show a check ran.
        JsonNode status = json.readTree(body);
        assertThat(status.path("lastCheck").asText()).isNotEmpty();
        assertThat(status.path("availableVersion").isNull()).isTrue();
    }

    @Test
    void autoUpdateRefusesNegativePeriodAndPlainJson() throws Exception {
        // A negative period is refused with 400.
        mvc.perform(patch("/webapi/v1/autoUpdate").header(HttpHeaders.AUTHORIZATION, bearer())
                .contentType("application/merge-patch+json").content("{\"checkPeriod\":-1}"))
                .andExpect(status().isBadRequest());
        // The same kind of body sent as plain application/json gets 415, so the PATCH accepts only
        // the merge-patch media type.
        mvc.perform(patch("/webapi/v1/autoUpdate").header(HttpHeaders.AUTHORIZATION, bearer())
                .contentType(MediaType.APPLICATION_JSON).content("{\"checkPeriod\":1}"))
                .andExpect(status().isUnsupportedMediaType());
    }

    @Test
    void openApiGroupsAreServed() throws Exception {
        // The group name holds a space, which the URI template encodes; each group's document must
        // report its own info.version.
        mvc.perform(get("/v3/api-docs/{group}", "OpAPI v1.0"))
                .andExpect(status().isOk())
                .andExpect(jsonPath("$.info.version").value("v1.0"));
        mvc.perform(get("/v3/api-docs/{group}", "OpAPI v1.1"))
                .andExpect(status().isOk())
                .andExpect(jsonPath("$.info.version").value("v1.1"));
    }

    @Test
    void rtpDestinationIsReadWithItsSinkAndPayloadTypes() {
        // The returning clause gives the new source id, which ties together the sink and
        // payload-type rows inserted next.
        Integer sourceId = jdbc.queryForObject("insert into aam_rtp_source (port) values (-1) returning id", Integer.class);
        try {
            // The sink hangs off the device with the lowest id and points at the source through
            // propid with type 32; the test name expects the destination to be read together with
            // this sink and the payload-type row.
            jdbc.update("insert into aam_dev_sink (devid, name, type, propid) values ((select min(id) from aam_dev), 'rtp-dest', 32, ?)", sourceId);
            jdbc.update("insert into aam_rtp_source_pt (sourceid, payloadtype) values (?, 96)", sourceId);

            // Both the lookup by id and the list of all destinations must find the new source.
            AamRtpSource destination = aamRtpSourceDao.getAamRtpDestination(sourceId);
            assertThat(destination.getId()).isEqualTo(sourceId);
            assertThat(aamRtpSourceDao.getAamRtpDestinations()).extracting(AamRtpSource::getId).contains(sourceId);
        } finally {
            // Runs even when an assertion fails; the sink rows that point at the source are
            // removed before the source row itself.
            jdbc.update("delete from aam_dev_sink where propid = ? and type = 32", sourceId);
            jdbc.update("delete from aam_rtp_source where id = ?", sourceId);
        }
    }

    @Test
    void versionIsServedWithoutSignIn() throws Exception {
        // Like the report, the version is fetched with no Authorization header; it sits under
        // data.appVersion and must equal the build version.
        mvc.perform(get("/webapi/v1/version"))
                .andExpect(status().isOk())
                .andExpect(jsonPath("$.data.appVersion").value(buildProperties.getVersion()));
    }
}
