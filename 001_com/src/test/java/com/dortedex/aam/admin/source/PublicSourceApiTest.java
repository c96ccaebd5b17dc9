/*
 * Runs the public sources API through digest, so every request goes out with HTTP digest
 * credentials, and api checks each response's status. Each test first turns the site API on,
 * creates what it needs with SourceTestBase helpers, then walks one feature: the source life
 * cycle, RTP payload types, playlist order, bound media hardware, net source refresh and id
 * parsing. Ids come back and are sent as text, while the helpers return ints that are put into the
 * URLs directly.
 */
package com.dortedex.aam.admin.source;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.put;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.http.MediaType;
import org.springframework.test.web.servlet.MvcResult;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

/**
 * The public sources API under /api/v1/sources, reached with HTTP digest while the
 * site API is on. Ids are strings there.
 */
class PublicSourceApiTest extends SourceTestBase {

    private static final String API = "/api/v1/sources";

    @BeforeEach
    void siteApiOn() throws Exception {
        enableSiteApi();
    }

    @Test
    void sourcesAreCreatedReadListedUpdatedAndDeleted() throws Exception {
        String name = "Public " + unique();
        int port = freeRtpPort();
        JsonNode created = body(api(() -> post(API).contentType(MediaType.APPLICATION_JSON).content("{\"name\":\"" + name
                + "\",\"sourceType\":\"RTP\",\"category\":\"MUSIC\",\"gainOffset\":0,\"rtp\":{\"listeningPort\":" + port + "}}"),
                201));
        String id = created.path("id").asText();
        assertThat(created.path("rtp").path("listeningPort").asInt()).isEqualTo(port);

        assertThat(body(api(() -> get(API + "/" + id), 200)).path("name").asText()).isEqualTo(name);
        // A search by the unique name returns exactly this source.
        MvcResult list = api(() -> get(API).param("query", name), 200);
        JsonNode items = body(list);
        assertThat(items).hasSize(1);
        assertThat(items.get(0).path("id").asText()).isEqualTo(id);

        // PUT sends the whole source again with the same port; only the name and the gain change.
        api(() -> put(API + "/" + id).contentType(MediaType.APPLICATION_JSON).content("{\"name\":\"" + name
                + " 2\",\"sourceType\":\"RTP\",\"category\":\"MUSIC\",\"gainOffset\":-3,\"rtp\":{\"listeningPort\":" + port
                + "}}"), 204);
        JsonNode source = body(api(() -> get(API + "/" + id), 200));
        assertThat(source.path("name").asText()).isEqualTo(name + " 2");
        assertThat(source.path("gainOffset").asInt()).isEqualTo(-3);

        api(() -> delete(API + "/" + id), 204);
        api(() -> get(API + "/" + id), 404);
    }

    @Test
    void rtpPayloadTypesAreManaged() throws Exception {
        int id = createRtpSource("Public payloads " + unique());
        String payloads = API + "/" + id + "/rtpPayloads";
        // Payload type 96 is added with one codec setting, then changed to 97 with another
        // setting, read back, and deleted, which leaves the list empty.
        String ptId = body(api(() -> post(payloads).contentType(MediaType.APPLICATION_JSON)
                .content("{\"payloadType\":96,\"codecSetting\":\"L16_STEREO_48\"}"), 201)).path("id").asText();
        assertThat(body(api(() -> get(payloads), 200))).hasSize(1);
        api(() -> put(payloads + "/" + ptId).contentType(MediaType.APPLICATION_JSON)
                .content("{\"payloadType\":97,\"codecSetting\":\"OPUS_STEREO_48\"}"), 204);
        assertThat(body(api(() -> get(payloads + "/" + ptId), 200)).path("payloadType").asInt()).isEqualTo(97);
        api(() -> delete(payloads + "/" + ptId), 204);
        assertThat(body(api(() -> get(payloads), 200))).isEmpty();
    }

    @Test
    void playlistItemsAreAddedOrderedAndDeleted() throws Exception {
        String name = "Public playlist " + unique();
        int a = libraryItem(1, name + " a");
        int b = libraryItem(1, name + " b");
        int c = libraryItem(1, name + " c");
        int id = createPlaylistSource(name, a);
        String src = API + "/" + id;
        // The playlist source starts with one item for a. Its playlist item id, not the library
        // id, is what later moves and deletes use.
        String itemA = body(api(() -> get(src), 200)).path("playlist").path("items").get(0).path("id").asText();

        // Order so far: posting b appends it, giving a, b. The batch with predecessor itemA then
        // puts c after a, giving a, c, b.
        String itemB = body(api(() -> post(src + "/playlistItems").contentType(MediaType.APPLICATION_JSON)
                .content("{\"libraryItemId\":\"" + b + "\"}"), 201)).path("id").asText();
        api(() -> post(src + "/playlistBatchItems").contentType(MediaType.APPLICATION_JSON)
                .content("{\"predecessor\":\"" + itemA + "\",\"playlistItems\":[{\"libraryItemId\":\"" + c + "\"}]}"), 201);
        assertThat(fileIds(src)).containsExactly(a, c, b);

        // A null predecessor moves itemB to the front, giving b, a, c. The order is compared by
        // fileId, which the check expects to equal the library item ids.
        api(() -> put(src + "/playlistBatchItems").contentType(MediaType.APPLICATION_JSON)
                .content("{\"predecessor\":null,\"playlistItems\":[{\"id\":\"" + itemB + "\"}]}"), 204);
        assertThat(fileIds(src)).containsExactly(b, a, c);
        // Reading a single item gives the title of its library item, which is b's name.
        assertThat(body(api(() -> get(src + "/playlistItems/" + itemB), 200)).path("title").asText()).isEqualTo(name + " b");

        // One item is removed by its own URL and one by a batch delete, leaving only c.
        api(() -> delete(src + "/playlistItems/" + itemA), 204);
        api(() -> delete(src + "/playlistBatchItems").contentType(MediaType.APPLICATION_JSON)
                .content("{\"playlistItems\":[{\"id\":\"" + itemB + "\"}]}"), 204);
        assertThat(fileIds(src)).containsExactly(c);
    }

    @Test
    void mediaHardwareIsBoundAndUnbound() throws Exception {
        String name = "Public hw " + unique();
        int endpoint = hwEndpoint(name + " line in");
        // The source starts with no hardware. PUT on mediaHws binds the endpoint and DELETE
        // unbinds it; neither sends a body, only the JSON content type.
        int id = createSource("{\"name\":\"" + name + "\",\"sourceType\":\"HW_ENDPOINT\",\"category\":\"MUSIC\","
                + "\"hwEndpoint\":{\"hws\":[]}}");
        api(() -> put(API + "/" + id + "/mediaHws/" + endpoint).contentType(MediaType.APPLICATION_JSON), 204);
        JsonNode hws = body(api(() -> get(API + "/" + id), 200)).path("hwEndpoint").path("hws");
        assertThat(hws).hasSize(1);
        // mediaHwId comes back as a string holding the endpoint's number.
        assertThat(hws.get(0).path("mediaHwId").asText()).isEqualTo(String.valueOf(endpoint));
        api(() -> delete(API + "/" + id + "/mediaHws/" + endpoint).contentType(MediaType.APPLICATION_JSON), 204);
        assertThat(body(api(() -> get(API + "/" + id), 200)).path("hwEndpoint").path("hws")).isEmpty();
    }

    @Test
    void netSourceIsRefreshed() throws Exception {
        String name = "Public radio " + unique();
        String id = body(api(() -> post(API).contentType(MediaType.APPLICATION_JSON).content("{\"name\":\"" + name
                + "\",\"sourceType\":\"NET_SOURCE\",\"category\":\"MUSIC\",\"gainOffset\":0,"
                + "\"netSource\":{\"url\":\"http://radio.invalid/public\",\"buffer\":1000}}"), 201)).path("id").asText();
        // The public id is parsed back to an int to find the net source row that aam_dev_source
        // points at through propid.
        int netSourceId = jdbc.queryForObject("select propid from aam_dev_source where id = ?", Integer.class,
                Integer.valueOf(id));
        // A media_net_source_entry row for that net source makes it show as played; after
        // refreshStream the source is expected to show as not played.
        jdbc.update("insert into media_net_source_entry (sourceid, bitrate) values (?, 64000)", netSourceId);
        assertThat(body(api(() -> get(API + "/" + id), 200)).path("netSource").path("played").asBoolean()).isTrue();

        api(() -> put(API + "/" + id + "/netSources/refreshStream"), 204);
        assertThat(body(api(() -> get(API + "/" + id), 200)).path("netSource").path("played").asBoolean()).isFalse();
    }

    @Test
    void malformedOrUnknownSourceIdIsRefused() throws Exception {
        // A non-numeric id gives 400, while Integer.MAX_VALUE parses but matches no source and
        // gives 404.
        api(() -> get(API + "/not-a-number"), 400);
        api(() -> get(API + "/" + Integer.MAX_VALUE), 404);
    }

    /**
     * Sends the request through digest. If the status differs, the failure message holds the
     * method, the URI and the response body, so a failing call shows the server's answer.
     */
    private MvcResult api(Supplier<MockHttpServletRequestBuilder> request, int expectedStatus) throws Exception {
        MvcResult result = digest(request);
        assertThat(result.getResponse().getStatus())
                .as(result.getRequest().getMethod() + " " + result.getRequest().getRequestURI() + ": "
                        + result.getResponse().getContentAsString())
                .isEqualTo(expectedStatus);
        return result;
    }

    /**
     * Collects the fileId of each playlist item in the order the API lists them, which is what the
     * order checks compare.
     */
    private List<Integer> fileIds(String source) throws Exception {
        List<Integer> ids = new ArrayList<>();
        body(api(() -> get(source), 200)).path("playlist").path("items").forEach(item -> ids.add(item.path("fileId").asInt()));
        return ids;
    }
}
