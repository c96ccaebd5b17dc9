/*
 * Exercises destination-config handling and class-setting storage directly: it builds
 * ServerRequest objects from mock servlet requests and writes handler responses into mock servlet
 * responses. Each test inserts its own physical zone with a ZONE prop and one category row per
 * category through jdbc, so tests do not depend on one another's data. Rejected input is expected
 * to throw AxisApiException, whose HTTP status and numeric code the tests check. The muting tests
 * cover the rules for true, false and null per class and per owner kind.
 */
package com.dortedex.aam.admin.apisite;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dortedex.aam.admin.ApiTestBase;
import com.dortedex.aam.admin.apisite.classsetting.ClassEnum;
import com.dortedex.aam.admin.apisite.classsetting.ClassSetting;
import com.dortedex.aam.admin.apisite.classsetting.ClassSettingRepo;
import com.dortedex.aam.admin.apisite.destinationconfig.DestinationConfigHandler;
import com.dortedex.aam.admin.apisite.error.AxisApiException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.http.converter.HttpMessageConverter;
import org.springframework.http.converter.json.MappingJackson2HttpMessageConverter;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.web.servlet.function.RouterFunctions;
import org.springframework.web.servlet.function.ServerRequest;
import org.springframework.web.servlet.function.ServerResponse;

/**
 * The site API's destination configs and class settings. No router names their
 * paths, so the handler and the repository are called as public beans.
 */
class SiteApiHandlersTest extends ApiTestBase {

    @Autowired
    private DestinationConfigHandler destinationConfigHandler;

    @Autowired
    private ClassSettingRepo classSettingRepo;

    @Autowired
    private ObjectMapper objectMapper;

    /**
     * A single Jackson converter built on the application's ObjectMapper, so bodies are parsed and
     * rendered as the application does it.
     */
    private List<HttpMessageConverter<?>> converters() {
        return List.of(new MappingJackson2HttpMessageConverter(objectMapper));
    }

    private ServerRequest request(String method, UUID uuid, String body, String query) {
        // The path is fixed; the uuid reaches the handler only through the template variables set
        // below.
        MockHttpServletRequest servletRequest = new MockHttpServletRequest(method, "/destinationConfigs");
        if (uuid != null) {
            // Mimics what a router stores after matching a {uuid} pattern, so path variable
            // lookups on the ServerRequest work.
            servletRequest.setAttribute(RouterFunctions.URI_TEMPLATE_VARIABLES_ATTRIBUTE, Map.of("uuid", uuid.toString()));
        }
        if (body != null) {
            servletRequest.setContentType(MediaType.APPLICATION_JSON_VALUE);
            // getBytes() uses the platform charset; the bodies here are plain ASCII, so the result
            // is the same.
            servletRequest.setContent(body.getBytes());
        }
        if (query != null) {
            // Adds the parameter with an empty value, e.g. filter, to check that the list refuses
            // it.
            servletRequest.setParameter(query, "");
        }
        return ServerRequest.create(servletRequest, converters());
    }

    private JsonNode body(ServerResponse response) throws Exception {
        MockHttpServletResponse servletResponse = new MockHttpServletResponse();
        // writeTo renders the body with the same converters; the status check fails the test for
        // any answer other than 200.
        response.writeTo(new MockHttpServletRequest(), servletResponse, this::converters);
        assertEquals(200, servletResponse.getStatus());
        return json.readTree(servletResponse.getContentAsString());
    }

    /**
     * A physical zone under the root zone with its ZONE prop and one class setting per category,
     * as zone creation writes them; gives the prop's uuid.
     */
    private UUID physicalZoneProp() {
        // Uses the site with the lowest id, type 0 for physical and a random o17- name, so
        // repeated runs do not collide.
        Integer zoneId = jdbc.queryForObject("insert into aam_zone (siteid, type, name) select min(id), 0, ? from aam_site "
                + "returning id", Integer.class, "o17-" + UUID.randomUUID());
        // Hangs the new zone under the physical zone with the lowest id, taken as the root.
        jdbc.update("insert into aam_zone_bind (zoneid, childid) select min(id), ? from aam_zone where type = 0", zoneId);
        // objecttype 2 is ZONE in NetspkEAamPropType; enable and mute -1 are DEFAULT in
        // NetspkEAamDefaultBool.
        Integer propId = jdbc.queryForObject("insert into aam_prop (objecttype, objectid, enable, mute, muteenable) "
                + "values (2, ?, -1, -1, true) returning id", Integer.class, zoneId);
        // One row per category with volume 250 and mute -1; the class setting reads 250 back as a
        // gain offset of 2.5.
        jdbc.update("insert into aam_prop_category (propid, categoryid, volume, mute) select ?, id, 250, -1 from aam_category",
                propId);
        // The insert sets no uuid, so it is read back as the database assigned it.
        return jdbc.queryForObject("select uuid from aam_prop where id = ?", UUID.class, propId);
    }

    private UUID classSetting(UUID propUuid, ClassEnum theClass) {
        // Finds the category row of the prop whose category type equals the class's code.
        return jdbc.queryForObject("select pc.uuid from aam_prop_category pc join aam_prop p on p.id = pc.propid "
                + "join aam_category c on c.id = pc.categoryid where p.uuid = ? and c.type = ?", UUID.class, propUuid,
                theClass.getCode());
    }

    @Test
    void destinationConfigsAreListedReadAndPatched() throws Exception {
        UUID uuid = physicalZoneProp();
        // The new prop must be among the uuids that getAll lists.
        assertTrue(body(destinationConfigHandler.getAll(request("GET", null, null, null))).findValuesAsText("uuid")
                .contains(uuid.toString()));

        JsonNode config = body(destinationConfigHandler.getById(request("GET", uuid, null, null)));
        assertTrue(config.path("name").asText().startsWith("o17-"));
        // Three class settings, although every category got a row; the advertisement category is
        // the one left out.
        assertEquals(3, config.path("classSettings").size());

        JsonNode muted = body(destinationConfigHandler.patch(request("PATCH", uuid, "{\"mute\":true}", null)));
        assertEquals(true, muted.path("mute").asBoolean());
        // The stored mute column becomes 1, TRUE in NetspkEAamDefaultBool.
        assertEquals(1, jdbc.queryForObject("select mute from aam_prop where uuid = ?", Integer.class, uuid));

        JsonNode disabled = body(destinationConfigHandler.patch(request("PATCH", uuid, "{\"enabled\":false}", null)));
        assertEquals(false, disabled.path("enabled").asBoolean());
    }

    @Test
    void destinationConfigRequestsAreChecked() {
        UUID uuid = physicalZoneProp();
        // mute and enabled together in one patch are rejected with 400 and code -32600.
        AxisApiException both = assertThrows(AxisApiException.class,
                () -> destinationConfigHandler.patch(request("PATCH", uuid, "{\"mute\":true,\"enabled\":true}", null)));
        assertEquals(400, both.getRawStatusCode());
        assertEquals(-32600, both.getCode());
        // A non-boolean mute value is rejected with 400.
        assertEquals(400, assertThrows(AxisApiException.class,
                () -> destinationConfigHandler.patch(request("PATCH", uuid, "{\"mute\":\"yes\"}", null))).getRawStatusCode());
        // The filter query parameter on the list is rejected with 400.
        assertEquals(400, assertThrows(AxisApiException.class,
                () -> destinationConfigHandler.getAll(request("GET", null, null, "filter"))).getRawStatusCode());
        // An unknown uuid gives 404 with code -32603.
        AxisApiException missing = assertThrows(AxisApiException.class,
                () -> destinationConfigHandler.getById(request("GET", UUID.randomUUID(), null, null)));
        assertEquals(404, missing.getRawStatusCode());
        assertEquals(-32603, missing.getCode());
    }

    @Test
    void classSettingsAreListedReadAndMuted() {
        UUID prop = physicalZoneProp();
        UUID music = classSetting(prop, ClassEnum.MUSIC);
        assertTrue(classSettingRepo.listClassSettings().stream().anyMatch(cs -> cs.getUuid().equals(music)));
        ClassSetting setting = classSettingRepo.getClassSetting(music);
        assertEquals(ClassEnum.MUSIC, setting.getTheClass());
        // Volume 250 from physicalZoneProp reads back as 2.5.
        assertEquals(2.5, setting.getGainOffset());
        // Mute -1, DEFAULT, reads back as null.
        assertNull(setting.getMute());
        // the advertisement class (type 2) is not offered
        assertEquals(3, classSettingRepo.findClassSettingsByDestConfig(prop).size());

        MockHttpServletRequest servletRequest = new MockHttpServletRequest(HttpMethod.PATCH.name(), "/classSettings");
        servletRequest.setContentType(MediaType.APPLICATION_JSON_VALUE);
        servletRequest.setContent("{\"mute\":true}".getBytes());
        // The repository patches from the request body; mute true then reads back as true.
        classSettingRepo.patch(ServerRequest.create(servletRequest, converters()), music);
        assertEquals(true, classSettingRepo.getClassSetting(music).getMute());

        // Muting with null returns the zone's music class to the default, which reads back as
        // null.
        classSettingRepo.mute(music, ClassEnum.MUSIC.getCode(), null);
        assertNull(classSettingRepo.getClassSetting(music).getMute());
    }

    @Test
    void classSettingMuteRulesAreChecked() {
        UUID prop = physicalZoneProp();
        UUID announcement = classSetting(prop, ClassEnum.ANNOUNCEMENT);
        UUID music = classSetting(prop, ClassEnum.MUSIC);
        // Muting the announcement class is refused with 400.
        assertEquals(400, assertThrows(AxisApiException.class,
                () -> classSettingRepo.mute(announcement, ClassEnum.ANNOUNCEMENT.getCode(), true)).getRawStatusCode());
        // a zone's music may be muted or left to the default, not unmuted
        assertEquals(400, assertThrows(AxisApiException.class,
                () -> classSettingRepo.mute(music, ClassEnum.MUSIC.getCode(), false)).getRawStatusCode());
        // a site's music may be muted or unmuted, not left to the default
        UUID siteMusic = jdbc.queryForObject("select pc.uuid from aam_prop_category pc join aam_prop p on p.id = pc.propid "
                + "join aam_category c on c.id = pc.categoryid where p.objecttype = 1 and c.type = 1 order by pc.id limit 1", UUID.class);
        // siteMusic comes from a prop with objecttype 1, SITE, picked as its music row with the
        // lowest id.
        assertEquals(400, assertThrows(AxisApiException.class,
                () -> classSettingRepo.mute(siteMusic, ClassEnum.MUSIC.getCode(), null)).getRawStatusCode());
        // An unknown class-setting uuid gives 404.
        assertEquals(404, assertThrows(AxisApiException.class,
                () -> classSettingRepo.getClassSetting(UUID.randomUUID())).getRawStatusCode());
    }
}
