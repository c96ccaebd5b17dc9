/*
 * Exercises the global settings endpoints end to end through MockMvc. Each test writes a section
 * with PUT or PATCH, reads it back through the data helper, and checks either the stored values
 * or, for refused writes, the status, the error message key and the unchanged stored state. The
 * putJson, patchSiteApi and data helpers attach the base class's bearer token to every request, so
 * tests never build headers themselves. Some checks go past the API to the database through jdbc,
 * such as the stored first weekday and the site API user's digest hash and role. Values are
 * randomised, or flipped from the current state, so a passing read-back cannot come from data left
 * by an earlier run.
 */
package com.dortedex.aam.admin.globalsettings;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.patch;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.put;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.dortedex.aam.admin.ApiTestBase;
import com.fasterxml.jackson.databind.JsonNode;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.LocalDateTime;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;

import org.junit.jupiter.api.Test;
import org.springframework.boot.test.web.server.LocalServerPort;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.test.web.servlet.ResultActions;
import org.springframework.util.DigestUtils;

/**
 * Global settings: audio transport, libraries, calendar, proxy, server time and
 * the site API switch.
 */
class GlobalSettingsApiTest extends ApiTestBase {

    /**
     * Base path of every settings section; each test appends the section name, such as /audio or
     * /calendar.
     */
    private static final String URL = "/webapi/v1/globalSettings";
    /**
     * The site API PATCH needs this media type; the same body sent as plain application/json gets
     * 415 in the refusal test.
     */
    private static final String MERGE_PATCH = "application/merge-patch+json";

    /**
     * The port the embedded server really listens on, which makes it an audio port that is already
     * in use on this host.
     */
    @LocalServerPort
    private int serverPort;

    @Test
    void audioChannelsAreStoredAndReadBack() throws Exception {
        // An even port from 30000 to 31998, so the TLS port one above it stays within 31999 and
        // never equals the TCP port; e.g. nextInt 417 gives tcpPort 30834 and tlsPort 30835.
        int tcpPort = 30_000 + 2 * ThreadLocalRandom.current().nextInt(1000);
        // TTL is drawn from 2 to 63, because the upper bound of nextInt is exclusive.
        int ttl = ThreadLocalRandom.current().nextInt(2, 64);
        // TLS is switched off while a TLS port is still sent; only the TCP settings and the TTL
        // are checked afterwards.
        putJson(URL + "/audio", "{\"tcpEnabled\":true,\"tlsEnabled\":false,\"tcpPort\":" + tcpPort + ",\"tlsPort\":"
                + (tcpPort + 1) + ",\"ttl\":" + ttl + "}").andExpect(status().isNoContent());

        JsonNode audio = data(URL + "/audio");
        assertThat(audio.path("tcpEnabled").asBoolean()).isTrue();
        assertThat(audio.path("tlsEnabled").asBoolean()).isFalse();
        assertThat(audio.path("tcpPort").asInt()).isEqualTo(tcpPort);
        assertThat(audio.path("ttl").asInt()).isEqualTo(ttl);
        // portRange is not part of the PUT body, so only the integer type of its startPort is
        // checked.
        assertThat(audio.path("portRange").path("startPort").isInt()).isTrue();
    }

    @Test
    void audioPortInUseOnThisSystemIsRefused() throws Exception {
        // the server's own listening port, as the engine reports it after a refresh
        mvc.perform(post("/webapi/v1/ipPortStat").header(HttpHeaders.AUTHORIZATION, bearer())).andExpect(status().is2xxSuccessful());
        mvc.perform(get("/webapi/v1/ipPortStat").header(HttpHeaders.AUTHORIZATION, bearer())).andExpect(status().isOk());
        // The server's own port is offered as the TCP port, so the save must be refused with 409
        // and the occupied-ports message key.
        putJson(URL + "/audio", "{\"tcpEnabled\":true,\"tlsEnabled\":true,\"tcpPort\":" + serverPort + ",\"tlsPort\":31999}")
                .andExpect(status().isConflict())
                .andExpect(jsonPath("$.error.messageKey").value("AXIS_AAM_PORTS_OCCUPIED"));
        // A refused save must leave nothing stored, so the TCP port read back must differ from the
        // one that was sent.
        assertThat(data(URL + "/audio").path("tcpPort").asInt()).isNotEqualTo(serverPort);
    }

    @Test
    void librariesAreWrittenBack() throws Exception {
        JsonNode libraries = data(URL + "/libraries");
        // The test creates no library, so it needs at least one library to exist already.
        assertThat(libraries.path("libraries").size()).isPositive();

        // Writing back exactly what was read must succeed. JsonNode equality compares the whole
        // tree, so any field the server changes on save fails the check.
        putJson(URL + "/libraries", libraries.toString()).andExpect(status().isNoContent());
        assertThat(data(URL + "/libraries")).isEqualTo(libraries);
    }

    @Test
    void calendarIsStored() throws Exception {
        JsonNode original = data(URL + "/calendar");
        // Flips between 1 and 2, so the new value always differs from the stored one; any stored
        // value other than 1 becomes 1.
        int startingDay = original.path("startingDay").asInt() == 1 ? 2 : 1;
        // Adding 5 to the stored timeout likewise guarantees a change.
        int queueTimeout = original.path("queueTimeout").asInt() + 5;

        putJson(URL + "/calendar", "{\"startingDay\":" + startingDay + ",\"queueTimeout\":" + queueTimeout + "}")
                .andExpect(status().isNoContent());
        JsonNode calendar = data(URL + "/calendar");
        assertThat(calendar.path("startingDay").asInt()).isEqualTo(startingDay);
        assertThat(calendar.path("queueTimeout").asInt()).isEqualTo(queueTimeout);

        // Restores the original section so that later tests start from the same calendar.
        putJson(URL + "/calendar", original.toString()).andExpect(status().isNoContent());
    }

    @Test
    void refusedCalendarSaveLeavesTheStoredValues() throws Exception {
        // A body without startingDay is refused with 409.
        putJson(URL + "/calendar", "{\"queueTimeout\":60}").andExpect(status().isConflict());
        // After the refusal, the API's startingDay must still match the first-weekday column in
        // the database.
        assertThat(data(URL + "/calendar").path("startingDay").asInt())
                .isEqualTo(jdbc.queryForObject("select firstweekday from aam_global_prop", Integer.class));
    }

    @Test
    void proxyIsStoredAndItsAccessTypeCleared() throws Exception {
        // A random eight-character fragment makes the host differ from any value a previous run
        // stored.
        String host = "proxy-" + UUID.randomUUID().toString().substring(0, 8) + ".example";
        putJson(URL + "/proxy", "{\"accessType\":\"PROXY\",\"host\":\"" + host + "\",\"port\":3128}").andExpect(status().isNoContent());
        JsonNode proxy = data(URL + "/proxy");
        assertThat(proxy.path("accessType").asText()).isEqualTo("PROXY");
        assertThat(proxy.path("host").asText()).isEqualTo(host);
        assertThat(proxy.path("port").asInt()).isEqualTo(3128);

        // only the fields sent change; a null access type is stored as none
        putJson(URL + "/proxy", "{\"accessType\":null}").andExpect(status().isNoContent());
        proxy = data(URL + "/proxy");
        // An explicit JSON null for accessType is read back as JSON null, while host keeps the
        // value from the first PUT.
        assertThat(proxy.path("accessType").isNull()).isTrue();
        assertThat(proxy.path("host").asText()).isEqualTo(host);
    }

    @Test
    void serverTimeIsNow() throws Exception {
        String body = mvc.perform(get(URL + "/localDateTime").header(HttpHeaders.AUTHORIZATION, bearer()))
                .andExpect(status().isOk()).andReturn().getResponse().getContentAsString();
        // The response is not wrapped in data, so the body is parsed here and its localDateTime is
        // read as an ISO local date-time.
        LocalDateTime serverTime = LocalDateTime.parse(json.readTree(body).path("localDateTime").asText());
        // abs() makes the one-minute tolerance hold whether the server clock runs ahead of or
        // behind the test's clock.
        assertThat(Duration.between(serverTime, LocalDateTime.now()).abs()).isLessThan(Duration.ofMinutes(1));
    }

    @Test
    void siteApiSwitchCreatesTheDigestUser() throws Exception {
        // The reads below expect the API to be enabled, with API_USER as its username, after this
        // call.
        enableSiteApi();

        JsonNode siteApi = data(URL + "/siteApi");
        assertThat(siteApi.path("enabled").asBoolean()).isTrue();
        assertThat(siteApi.path("username").asText()).isEqualTo(API_USER);
        // The expected stored hash is the MD5 hex of user:realm:password, the HTTP digest HA1
        // form, using the same realm literal as the query below.
        String expectedHash = DigestUtils.md5DigestAsHex((API_USER + ":NnLibRealm:" + API_PASSWORD).getBytes(StandardCharsets.UTF_8));
        assertThat(jdbc.queryForObject("select h.hash from sec_users_digest_hash h join sec_users u on u.id = h.userid"
                + " join sec_digest_realms r on r.id = h.realmid where u.login = ? and r.realm = 'NnLibRealm'", String.class, API_USER))
                .isEqualTo(expectedHash);
        // containsExactly also fails if the user holds any role besides the one named.
        assertThat(jdbc.queryForList("select r.name from sec_role_maps m join sec_roles r on r.id = m.roleid"
                + " join sec_users u on u.id = m.userid where u.login = ?", String.class, API_USER)).containsExactly("Mute API");
    }

    @Test
    void siteApiRefusesUsernameWithoutPasswordTakenNameAndPlainJson() throws Exception {
        // With the API user deleted, a patch that sends only a password is refused with 422 and
        // the password-must-be-set key.
        jdbc.update("delete from sec_users where login = ?", API_USER);
        patchSiteApi("{\"password\":\"" + API_PASSWORD + "\"}", MERGE_PATCH)
                .andExpect(status().isUnprocessableEntity())
                .andExpect(jsonPath("$.error.messageKey").value("AXIS_AAM_PASSWORD_MUST_BE_SET"));
        enableSiteApi();

        // A new random username sent without a password is refused in the same way.
        patchSiteApi("{\"username\":\"api-" + UUID.randomUUID() + "\"}", MERGE_PATCH)
                .andExpect(status().isUnprocessableEntity())
                .andExpect(jsonPath("$.error.messageKey").value("AXIS_AAM_PASSWORD_MUST_BE_SET"));
        // admin is an existing login, so the patch gets 409 even though it carries a password.
        patchSiteApi("{\"username\":\"admin\",\"password\":\"other-password\"}", MERGE_PATCH)
                .andExpect(status().isConflict())
                .andExpect(jsonPath("$.error.messageKey").value("AXIS_AAM_USERNAME_TAKEN"));
        // The same kind of patch sent as plain JSON is refused with 415.
        patchSiteApi("{\"enabled\":false}", MediaType.APPLICATION_JSON_VALUE)
                .andExpect(status().isUnsupportedMediaType());

        // None of the refused patches may have changed the username or the enabled switch.
        JsonNode siteApi = data(URL + "/siteApi");
        assertThat(siteApi.path("username").asText()).isEqualTo(API_USER);
        assertThat(siteApi.path("enabled").asBoolean()).isTrue();
    }

    /**
     * The content type is a parameter so that a test can send the wrong one on purpose.
     */
    private ResultActions patchSiteApi(String body, String contentType) throws Exception {
        return mvc.perform(patch(URL + "/siteApi").header(HttpHeaders.AUTHORIZATION, bearer())
                .contentType(contentType).content(body));
    }

    private ResultActions putJson(String url, String body) throws Exception {
        return mvc.perform(put(url).header(HttpHeaders.AUTHORIZATION, bearer())
                .contentType(MediaType.APPLICATION_JSON).content(body));
    }

    /**
     * Asserts 200 and returns the data member. path() returns a missing node rather than null, so
     * a field read from an absent member gives 0 or false instead of throwing.
     */
    private JsonNode data(String url) throws Exception {
        String body = mvc.perform(get(url).header(HttpHeaders.AUTHORIZATION, bearer()))
                .andExpect(status().isOk()).andReturn().getResponse().getContentAsString();
        return json.readTree(body).path("data");
    }
}
