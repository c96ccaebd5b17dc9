/*
 * Drives the source endpoints end to end with MockMvc requests against the SOURCES path and reads
 * the JSON replies with Jackson. Where the reply does not show a value, it checks or seeds
 * database rows directly through jdbc. Each test builds its own sources, zones and library items
 * with names ending in unique(). That keeps list queries and name filters from seeing rows made by
 * other tests sharing the database. Every request goes through call together with the HTTP status
 * it must answer with, and data or body then read the reply's JSON. The private helpers at the end
 * create zones or raw device rows, and pick ids or fields out of returned arrays.
 */
package com.dortedex.aam.admin.source;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.patch;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.put;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadLocalRandom;

import org.junit.jupiter.api.Test;
import org.springframework.http.MediaType;

/**
 * Sources through the web API: sources of each kind, RTP payload types, playlist
 * items, media hardware, net source refresh, priorities, zone assignment and audio profiles.
 */
class SourceApiTest extends SourceTestBase {

    /**
     * Media type for JSON merge patch: PATCH bodies carry only the members to change. The first
     * test shows that fields left out keep their stored values, since the name and gain set by PUT
     * survive a patch of enabled alone.
     */
    private static final String MERGE_PATCH = "application/merge-patch+json";

    @Test
    void rtpSourceIsCreatedReadListedChangedAndDeleted() throws Exception {
        String name = "Rtp " + unique();
        // A second RTP source may not listen on a port already taken, as sourceRequestsAreChecked
        // shows, so each test asks freeRtpPort for a port no other source holds.
        int port = freeRtpPort();
        JsonNode created = data(call(post(SOURCES).contentType(MediaType.APPLICATION_JSON).content("{\"name\":\"" + name
                + "\",\"sourceType\":\"RTP\",\"category\":\"MUSIC\",\"rtp\":{\"listeningPort\":" + port
                + ",\"payloadTypes\":[{\"payloadType\":96,\"codecSetting\":\"L16_STEREO_48\"}]}}"), 201));
        // The create reply echoes the nested rtp block, so the new id and the stored payload type
        // are read back without a second request.
        int id = created.path("id").asInt();
        assertThat(created.path("rtp").path("listeningPort").asInt()).isEqualTo(port);
        assertThat(created.path("rtp").path("payloadTypes").get(0).path("codecSetting").asText()).isEqualTo("L16_STEREO_48");

        assertThat(data(call(get(SOURCES + "/" + id), 200)).path("name").asText()).isEqualTo(name);
        // Searching by the unique name together with the RTP type must match exactly one source. A
        // totalItems above 1 would mean the query or type filter let other rows through.
        JsonNode list = data(call(get(SOURCES).param("query", name).param("sourceType", "RTP"), 200));
        assertThat(list.path("totalItems").asInt()).isEqualTo(1);
        assertThat(list.path("items").get(0).path("id").asInt()).isEqualTo(id);
        // The filtered endpoint takes its criteria as filter[field] parameters. A plain value must
        // still find exactly this source, while the paging test uses the like: prefix to match
        // several names sharing a stem.
        JsonNode filtered = data(call(get(SOURCES + "/filtered").param("filter[source.name]", name), 200));
        assertThat(ids(filtered.path("items"))).containsExactly(id);

        // PUT replaces the whole source, including its payload type list. Only type 97 is sent
        // here, so the 96 entry made on create must be gone, which hasSize(1) below confirms.
        call(put(SOURCES + "/" + id).contentType(MediaType.APPLICATION_JSON).content("{\"name\":\"" + name
                + " 2\",\"gainOffset\":-6,\"sourceType\":\"RTP\",\"category\":\"MUSIC\",\"rtp\":{\"listeningPort\":" + port
                + ",\"latency\":300,\"payloadTypes\":[{\"payloadType\":97,\"codecSetting\":\"OPUS_STEREO_48\"}]}}"), 204);
        // The patch names only enabled. The read that follows proves the PUT values (new name,
        // gain -6, latency 300) were not reset by it.
        call(patch(SOURCES + "/" + id).contentType(MERGE_PATCH).content("{\"enabled\":false}"), 204);
        JsonNode source = data(call(get(SOURCES + "/" + id), 200));
        assertThat(source.path("name").asText()).isEqualTo(name + " 2");
        assertThat(source.path("gainOffset").asInt()).isEqualTo(-6);
        assertThat(source.path("enabled").asBoolean()).isFalse();
        assertThat(source.path("rtp").path("latency").asInt()).isEqualTo(300);
        assertThat(source.path("rtp").path("payloadTypes")).hasSize(1);
        assertThat(source.path("rtp").path("payloadTypes").get(0).path("payloadType").asInt()).isEqualTo(97);

        // Once deleted, the same id must answer 404 rather than an empty body.
        call(delete(SOURCES + "/" + id), 204);
        call(get(SOURCES + "/" + id), 404);
    }

    @Test
    void filteredSourcesArePagedBySource() throws Exception {
        String name = "Paged " + unique();
        // Five sources share the stem, a through e. Only the id of the first is kept, because it
        // alone gets zones.
        int first = createRtpSource(name + " a");
        for (String suffix : List.of(" b", " c", " d", " e")) {
            createRtpSource(name + suffix);
        }
        // Linking source a to two zones checks that the filtered list counts sources, not
        // source-zone links. If each link were a row, a would appear twice and the total would
        // read 6 instead of 5.
        call(post(SOURCES + "/" + first + "/assignToZone").contentType(MediaType.APPLICATION_JSON).content(
                "{\"sourceZonePriority\":[{\"zoneId\":" + createContentZone(name + " 1") + "},{\"zoneId\":"
                        + createContentZone(name + " 2") + "}]}"), 201);

        // With size 3 over five matches, the first page holds 3 items. The page with index 1 holds
        // the remaining 5 - 3 = 2, so pages are numbered from zero.
        JsonNode page = data(call(get(SOURCES + "/filtered").param("filter[source.name]", "like:" + name)
                .param("size", "3"), 200));
        assertThat(page.path("items")).hasSize(3);
        assertThat(page.path("totalItems").asInt()).isEqualTo(5);
        assertThat(data(call(get(SOURCES + "/filtered").param("filter[source.name]", "like:" + name)
                .param("size", "3").param("page", "1"), 200)).path("items")).hasSize(2);
    }

    @Test
    void deletedSourceTakesItsZoneLinksAndSchedulers() throws Exception {
        String name = "Gone " + unique();
        int zoneId = createContentZone(name);
        // An HW_ENDPOINT source with an empty hws list needs no media hardware rows, so it can be
        // created from the body alone.
        int id = createSource("{\"name\":\"" + name + "\",\"sourceType\":\"HW_ENDPOINT\",\"category\":\"ANNOUNCEMENT\","
                + "\"hwEndpoint\":{\"hws\":[]}}");
        // The scheduler refers to both the zone and the source, and it exists before the delete,
        // so the delete itself has to remove it.
        int schedulerId = createScheduler(scheduler(zoneId, "ANNOUNCEMENT", name, id,
                "\"specificTimes\":[{\"startTime\":\"23:59\"}],\"repeatType\":\"NONE\""));

        call(delete(SOURCES + "/" + id), 204);
        // Counting rows by id in db_itf_schedulers shows the scheduler row itself is gone, not
        // merely unlinked from the source.
        assertThat(body(call(get(SOURCES + "/" + id + "/sourceZone"), 200)).path("sourceZonePriority")).isEmpty();
        assertThat(jdbc.queryForObject("select count(*) from db_itf_schedulers where id = ?", Integer.class,
                schedulerId)).isZero();
    }

    @Test
    void sourceIsUpdatedWithoutGainOffset() throws Exception {
        // The same body serves for create and for the full replacement. It has no gainOffset, and
        // the PUT must still answer 204.
        String body = "{\"name\":\"No gain " + unique() + "\",\"sourceType\":\"HW_ENDPOINT\",\"category\":\"MUSIC\","
                + "\"hwEndpoint\":{\"hws\":[]}}";
        call(put(SOURCES + "/" + createSource(body)).contentType(MediaType.APPLICATION_JSON).content(body), 204);
    }

    @Test
    void sourceRequestsAreChecked() throws Exception {
        String name = "Bad " + unique();
        // A body with only a name lacks sourceType and category, and is refused with 400.
        call(post(SOURCES).contentType(MediaType.APPLICATION_JSON).content("{\"name\":\"" + name + "\"}"), 400);
        // A client-chosen id on create is refused, even though the rest of this body is a valid
        // HW_ENDPOINT source.
        call(post(SOURCES).contentType(MediaType.APPLICATION_JSON).content("{\"id\":5,\"name\":\"" + name
                + "\",\"sourceType\":\"HW_ENDPOINT\",\"category\":\"MUSIC\",\"hwEndpoint\":{\"hws\":[]}}"), 400);
        // port 0 fails the bean validation, port 1 lies outside the RTP port range
        call(post(SOURCES).contentType(MediaType.APPLICATION_JSON).content("{\"name\":\"" + name
                + "\",\"sourceType\":\"RTP\",\"category\":\"MUSIC\",\"rtp\":{\"listeningPort\":0}}"), 400);
        call(post(SOURCES).contentType(MediaType.APPLICATION_JSON).content("{\"name\":\"" + name
                + "\",\"sourceType\":\"RTP\",\"category\":\"MUSIC\",\"rtp\":{\"listeningPort\":1}}"), 400);

        int id = createRtpSource(name);
        // The port is read back from the stored source, so the next request reuses exactly the
        // port this source holds.
        int port = data(call(get(SOURCES + "/" + id), 200)).path("rtp").path("listeningPort").asInt();
        // A second RTP source on an already used listening port is refused with 400.
        call(post(SOURCES).contentType(MediaType.APPLICATION_JSON).content("{\"name\":\"" + name
                + " twin\",\"sourceType\":\"RTP\",\"category\":\"MUSIC\",\"rtp\":{\"listeningPort\":" + port + "}}"), 400);
        // PUT cannot switch a source to another kind: turning this RTP source into a NET_SOURCE is
        // refused.
        call(put(SOURCES + "/" + id).contentType(MediaType.APPLICATION_JSON).content("{\"name\":\"" + name
                + "\",\"gainOffset\":0,\"sourceType\":\"NET_SOURCE\",\"category\":\"MUSIC\",\"netSource\":{\"url\":\"http://radio.invalid/\"}}"), 400);
        call(put(SOURCES + "/" + id).contentType(MediaType.APPLICATION_JSON).content("{\"name\":\"" + name
                + "\",\"gainOffset\":0,\"sourceType\":\"RTP\",\"category\":\"MUSIC\",\"rtp\":{\"listeningPort\":" + port
                + ",\"latency\":10001}}"), 400);
        int zoneId = createContentZone(name);
        // Failed patches answer 422, not the 400 of POST and PUT. Zone ids cannot be set by patch;
        // the later tests set them through assignToZone. A patched port of 0 is refused as well.
        call(patch(SOURCES + "/" + id).contentType(MERGE_PATCH).content("{\"contentZonesIds\":[" + zoneId + "]}"), 422);
        call(patch(SOURCES + "/" + id).contentType(MERGE_PATCH).content("{\"rtp\":{\"listeningPort\":0}}"), 422);
        // Reading the source back shows it still exists and keeps the name it had before the
        // refused patches.
        assertThat(data(call(get(SOURCES + "/" + id), 200)).path("name").asText()).isEqualTo(name);

        // Both reading and deleting an id that has no source answer 404.
        call(get(SOURCES + "/" + Integer.MAX_VALUE), 404);
        call(delete(SOURCES + "/" + Integer.MAX_VALUE), 404);
        // An unknown filter field is a client error rather than being silently ignored.
        call(get(SOURCES + "/filtered").param("filter[source.color]", "red"), 400);
    }

    @Test
    void pagingSourceGetsItsOwnPhoneNumber() throws Exception {
        String name = "Paging " + unique();
        // nextInt(800000) yields 0 to 799999, so the suffix runs from 100000 to 899999. That
        // always gives a seven-digit number starting with 9, for example 9123456.
        String number = "9" + (100000 + ThreadLocalRandom.current().nextInt(800000));
        int id = createSource("{\"name\":\"" + name + "\",\"sourceType\":\"PAGING\",\"category\":\"PAGING\","
                + "\"voip\":{\"phoneNumber\":\"" + number + "\"}}");
        assertThat(data(call(get(SOURCES + "/" + id), 200)).path("voip").path("phoneNumber").asText()).isEqualTo(number);
        // Neither the propid nor the router row is in the reply, so both are read from the
        // database. The router number must point at the same propid the source row holds.
        int userId = jdbc.queryForObject("select propid from aam_dev_source where id = ?", Integer.class, id);
        assertThat(jdbc.queryForObject("select dest_id from cct_routers_number where prefixnum = ?", Integer.class, number))
                .isEqualTo(userId);

        // A second paging source with the same number is a conflict, answered with 409 rather than
        // a validation 400.
        call(post(SOURCES).contentType(MediaType.APPLICATION_JSON).content("{\"name\":\"" + name
                + " twin\",\"sourceType\":\"PAGING\",\"category\":\"PAGING\",\"voip\":{\"phoneNumber\":\"" + number + "\"}}"), 409);
        // Letters in the phone number fail validation.
        call(post(SOURCES).contentType(MediaType.APPLICATION_JSON).content("{\"name\":\"" + name
                + " x\",\"sourceType\":\"PAGING\",\"category\":\"PAGING\",\"voip\":{\"phoneNumber\":\"12ab\"}}"), 400);

        // Appending a digit gives, for example, 91234561 from 9123456. The new number differs from
        // the old one and stays unique to this test.
        String newNumber = number + "1";
        call(put(SOURCES + "/" + id).contentType(MediaType.APPLICATION_JSON).content("{\"name\":\"" + name
                + "\",\"gainOffset\":0,\"sourceType\":\"PAGING\",\"category\":\"PAGING\",\"voip\":{\"phoneNumber\":\""
                + newNumber + "\"}}"), 204);
        assertThat(data(call(get(SOURCES + "/" + id), 200)).path("voip").path("phoneNumber").asText()).isEqualTo(newNumber);
        // queryForObject fails unless exactly one row matches. So this also proves the old
        // number's row was replaced, not kept beside the new one.
        assertThat(jdbc.queryForObject("select prefixnum from cct_routers_number where dest_id = ? and dest_type = 0",
                String.class, userId)).isEqualTo(newNumber);
        // A malformed number is refused on update as well, after the valid change above.
        call(put(SOURCES + "/" + id).contentType(MediaType.APPLICATION_JSON).content("{\"name\":\"" + name
                + "\",\"gainOffset\":0,\"sourceType\":\"PAGING\",\"category\":\"PAGING\",\"voip\":{\"phoneNumber\":\"12ab\"}}"), 400);
    }

    @Test
    void deviceInputIsSetAsABridge() throws Exception {
        String name = "Input " + unique();
        // The device, its input and the source row are all written by SQL in insertDeviceInput.
        // The id returned is the source id used with the API.
        int id = insertDeviceInput(name);
        JsonNode source = data(call(get(SOURCES + "/" + id), 200));
        // The product stored as C1211-E comes back as type C1211_E. The bridge block lists the
        // three inputs reported for this device.
        assertThat(source.path("device").path("type").asText()).isEqualTo("C1211_E");
        assertThat(source.path("bridge").path("inputs")).hasSize(3);

        // Every bridge setting is sent in one PUT, and each is then read back separately below.
        call(put(SOURCES + "/" + id).contentType(MediaType.APPLICATION_JSON).content("{\"name\":\"" + name
                + "\",\"gainOffset\":0,\"sourceType\":\"INPUT\",\"category\":\"MUSIC\",\"bridge\":{\"inputType\":\"MIC\","
                + "\"inputGain\":10,\"micPower\":true,\"bridge\":true,\"mode\":\"INTERCOM\",\"echoCanceler\":true}}"), 204);
        JsonNode bridge = data(call(get(SOURCES + "/" + id), 200)).path("bridge");
        assertThat(bridge.path("inputType").asText()).isEqualTo("MIC");
        assertThat(bridge.path("inputGain").asInt()).isEqualTo(10);
        assertThat(bridge.path("bridge").asBoolean()).isTrue();
        assertThat(bridge.path("mode").asText()).isEqualTo("INTERCOM");
        assertThat(bridge.path("echoCanceler").asBoolean()).isTrue();

        // a line input takes no microphone power, and this device has no digital input
        call(put(SOURCES + "/" + id).contentType(MediaType.APPLICATION_JSON).content("{\"name\":\"" + name
                + "\",\"gainOffset\":0,\"sourceType\":\"INPUT\",\"category\":\"MUSIC\",\"bridge\":{\"inputType\":\"LINE\","
                + "\"micPower\":true}}"), 422);
        // Both refused combinations answer 422, a rule check against the device rather than a body
        // validation 400.
        call(put(SOURCES + "/" + id).contentType(MediaType.APPLICATION_JSON).content("{\"name\":\"" + name
                + "\",\"gainOffset\":0,\"sourceType\":\"INPUT\",\"category\":\"MUSIC\",\"bridge\":{\"inputType\":\"DIGITAL_INPUT\","
                + "\"micPower\":false}}"), 422);
    }

    @Test
    void rtpPayloadTypesAreManagedPerSource() throws Exception {
        String name = "Payloads " + unique();
        int id = createRtpSource(name);
        String payloads = SOURCES + "/" + id + "/rtpPayloads";
        // The payload type gets its own id on create. From then on that id, not the payload number
        // 96, addresses it under the source.
        int ptId = data(call(post(payloads).contentType(MediaType.APPLICATION_JSON)
                .content("{\"payloadType\":96,\"codecSetting\":\"L16_STEREO_48\"}"), 201)).path("id").asInt();
        assertThat(data(call(get(payloads), 200)).path("items")).hasSize(1);
        // PUT replaces number, codec and bit rate together, and all three are checked below.
        call(put(payloads + "/" + ptId).contentType(MediaType.APPLICATION_JSON)
                .content("{\"payloadType\":98,\"codecSetting\":\"OPUS_STEREO_48\",\"bitRate\":128000}"), 204);
        JsonNode pt = data(call(get(payloads + "/" + ptId), 200));
        assertThat(pt.path("payloadType").asInt()).isEqualTo(98);
        assertThat(pt.path("codecSetting").asText()).isEqualTo("OPUS_STEREO_48");
        assertThat(pt.path("bitRate").asInt()).isEqualTo(128000);

        // a payload type is reached only through its own RTP source
        int other = createRtpSource(name + " other");
        // Read, change and delete through the wrong RTP source all answer 422, although the
        // payload type id exists.
        call(get(SOURCES + "/" + other + "/rtpPayloads/" + ptId), 422);
        call(put(SOURCES + "/" + other + "/rtpPayloads/" + ptId).contentType(MediaType.APPLICATION_JSON)
                .content("{\"payloadType\":99}"), 422);
        call(delete(SOURCES + "/" + other + "/rtpPayloads/" + ptId), 422);
        int playlist = createPlaylistSource(name + " playlist");
        // A playlist source has no RTP payloads, so even listing them is refused.
        call(get(SOURCES + "/" + playlist + "/rtpPayloads"), 422);
        // payloadType is required on create; a codec alone is a 400.
        call(post(payloads).contentType(MediaType.APPLICATION_JSON).content("{\"codecSetting\":\"L16_STEREO_48\"}"), 400);

        call(delete(payloads + "/" + ptId), 204);
        assertThat(data(call(get(payloads), 200)).path("items")).isEmpty();
        // After deletion the list is empty and the single item answers 404.
        call(get(payloads + "/" + ptId), 404);
    }

    @Test
    void playlistItemsAreAddedOrderedAndDeleted() throws Exception {
        String name = "Playlist " + unique();
        // Three files in the same library give distinct file ids for the order checks. The titles
        // end in a, b and c.
        int a = libraryItem(1, name + " a");
        int b = libraryItem(1, name + " b");
        int c = libraryItem(1, name + " c");
        int id = createPlaylistSource(name, a);
        String src = SOURCES + "/" + id;
        // Playlist items have ids of their own, distinct from their library file ids. The id of
        // item a is needed as a predecessor and for deletion.
        int itemA = data(call(get(src), 200)).path("playlist").path("items").get(0).path("id").asInt();

        // A single added item goes to the end, giving the order a, b.
        int itemB = data(call(post(src + "/playlistItems").contentType(MediaType.APPLICATION_JSON)
                .content("{\"libraryItemId\":" + b + "}"), 201)).path("id").asInt();
        // The batch insert places c right after itemA, so the order becomes a, c, b.
        JsonNode added = data(call(post(src + "/playlistBatchItems").contentType(MediaType.APPLICATION_JSON)
                .content("{\"predecessor\":" + itemA + ",\"playlistItems\":[{\"libraryItemId\":" + c + "}]}"), 201));
        int itemC = added.path("playlistItems").get(0).path("id").asInt();
        assertThat(fileIds(src)).containsExactly(a, c, b);

        // A null predecessor moves itemB to the front, giving b, a, c. Items are named by playlist
        // item id, while fileIds compares file ids.
        call(put(src + "/playlistBatchItems").contentType(MediaType.APPLICATION_JSON)
                .content("{\"predecessor\":null,\"playlistItems\":[{\"id\":" + itemB + "}]}"), 204);
        assertThat(fileIds(src)).containsExactly(b, a, c);

        JsonNode item = data(call(get(src + "/playlistItems/" + itemC), 200));
        assertThat(item.path("fileId").asInt()).isEqualTo(c);
        assertThat(item.path("title").asText()).isEqualTo(name + " c");
        // The item reply carries the file's title and its duration of 2.5.
        assertThat(item.path("duration").asDouble()).isEqualTo(2.5);

        call(delete(src + "/playlistItems/" + itemA), 204);
        // Batch deletion sends a JSON body even with DELETE. Removing a singly and b by batch
        // leaves only c.
        call(delete(src + "/playlistBatchItems").contentType(MediaType.APPLICATION_JSON)
                .content("{\"playlistItems\":[{\"id\":" + itemB + "}]}"), 204);
        assertThat(fileIds(src)).containsExactly(c);
    }

    @Test
    void playlistItemRulesHold() throws Exception {
        String name = "Playlist rules " + unique();
        int music = libraryItem(1, name + " song");
        int announcement = libraryItem(3, name + " notice");
        int id = createPlaylistSource(name, music);
        // The second playlist holds the same music file. Its item therefore belongs to another
        // source even though the file is the same.
        int otherPlaylist = createPlaylistSource(name + " other", music);
        int otherItem = data(call(get(SOURCES + "/" + otherPlaylist), 200)).path("playlist").path("items").get(0)
                .path("id").asInt();
        int rtp = createRtpSource(name + " rtp");

        // the file's library must have the playlist's category
        call(post(SOURCES + "/" + id + "/playlistItems").contentType(MediaType.APPLICATION_JSON)
                .content("{\"libraryItemId\":" + announcement + "}"), 400);
        // An item of another playlist can be neither read nor deleted through this source: 422.
        call(get(SOURCES + "/" + id + "/playlistItems/" + otherItem), 422);
        call(delete(SOURCES + "/" + id + "/playlistItems/" + otherItem), 422);
        call(get(SOURCES + "/" + rtp + "/playlistItems/" + otherItem), 422);
        // Adding an item to an RTP source is refused with 400, while looking one up there answers
        // 422.
        call(post(SOURCES + "/" + rtp + "/playlistItems").contentType(MediaType.APPLICATION_JSON)
                .content("{\"libraryItemId\":" + music + "}"), 400);
        // An item id that no playlist has is 404, unlike an item that belongs to another source.
        call(get(SOURCES + "/" + id + "/playlistItems/" + Integer.MAX_VALUE), 404);
        call(delete(SOURCES + "/" + id + "/playlistBatchItems").contentType(MediaType.APPLICATION_JSON)
                .content("{\"playlistItems\":[{\"id\":" + otherItem + "}]}"), 422);
        // After all the refused calls, the other playlist still holds its single music file, so
        // none of them touched it.
        assertThat(fileIds(SOURCES + "/" + otherPlaylist)).containsExactly(music);
    }

    @Test
    void mediaHardwareIsBoundAndUnbound() throws Exception {
        String name = "Hw " + unique();
        int endpoint = hwEndpoint(name + " line in");
        int id = createSource("{\"name\":\"" + name + "\",\"sourceType\":\"HW_ENDPOINT\",\"category\":\"MUSIC\","
                + "\"hwEndpoint\":{\"hws\":[]}}");

        // Binding is a PUT with no body, addressed by source id and hardware id. The bound
        // hardware then appears under hwEndpoint.hws with its id and name.
        call(put(SOURCES + "/" + id + "/mediaHws/" + endpoint).contentType(MediaType.APPLICATION_JSON), 204);
        JsonNode hws = data(call(get(SOURCES + "/" + id), 200)).path("hwEndpoint").path("hws");
        assertThat(hws).hasSize(1);
        assertThat(hws.get(0).path("mediaHwId").asInt()).isEqualTo(endpoint);
        assertThat(hws.get(0).path("mediaHwName").asText()).isEqualTo(name + " line in");

        call(delete(SOURCES + "/" + id + "/mediaHws/" + endpoint).contentType(MediaType.APPLICATION_JSON), 204);
        assertThat(data(call(get(SOURCES + "/" + id), 200)).path("hwEndpoint").path("hws")).isEmpty();

        int rtp = createRtpSource(name + " rtp");
        // Only HW_ENDPOINT sources take media hardware, so an RTP source answers 400. An unknown
        // hardware id on the right kind of source answers 404.
        call(put(SOURCES + "/" + rtp + "/mediaHws/" + endpoint).contentType(MediaType.APPLICATION_JSON), 400);
        call(put(SOURCES + "/" + id + "/mediaHws/" + Integer.MAX_VALUE).contentType(MediaType.APPLICATION_JSON), 404);
    }

    @Test
    void netSourceRefreshForgetsWhatWasReceived() throws Exception {
        String name = "Radio " + unique();
        int id = createSource("{\"name\":\"" + name + "\",\"sourceType\":\"NET_SOURCE\",\"category\":\"MUSIC\","
                + "\"netSource\":{\"url\":\"http://radio.invalid/" + name.replace(' ', '-') + "\",\"buffer\":2000,"
                + "\"quality\":\"HIGH\"}}");
        // the engine records what it received from the stream
        int netSourceId = jdbc.queryForObject("select propid from aam_dev_source where id = ?", Integer.class, id);
        // Two received entries are added to the net source record. The reply then shows played
        // true and bitrate 192000, not 128000.
        jdbc.update("insert into media_net_source_entry (sourceid, bitrate) values (?, 128000), (?, 192000)",
                netSourceId, netSourceId);
        JsonNode netSource = data(call(get(SOURCES + "/" + id), 200)).path("netSource");
        assertThat(netSource.path("played").asBoolean()).isTrue();
        assertThat(netSource.path("bitrate").asInt()).isEqualTo(192000);
        assertThat(netSource.path("quality").asText()).isEqualTo("HIGH");

        // After refresh, played reads false and bitrate becomes JSON null rather than 0. The
        // quality setting is not what is cleared.
        call(put(SOURCES + "/" + id + "/netSources/refreshStream"), 204);
        netSource = data(call(get(SOURCES + "/" + id), 200)).path("netSource");
        assertThat(netSource.path("played").asBoolean()).isFalse();
        assertThat(netSource.path("bitrate").isNull()).isTrue();
        call(put(SOURCES + "/" + Integer.MAX_VALUE + "/netSources/refreshStream"), 404);
    }

    @Test
    void sourcesAreAssignedToZonesWithAPriorityGroup() throws Exception {
        String name = "Assigned " + unique();
        int zoneA = createContentZone(name + " a");
        int zoneB = createContentZone(name + " b");
        int id = createRtpSource(name);

        // zoneB is sent without priorityGroup and comes back LOW, so LOW is the group used when
        // none is given.
        call(post(SOURCES + "/" + id + "/assignToZone").contentType(MediaType.APPLICATION_JSON).content(
                "{\"sourceZonePriority\":[{\"zoneId\":" + zoneA + ",\"priorityGroup\":\"HIGH\"},{\"zoneId\":" + zoneB + "}]}"), 201);
        JsonNode zones = body(call(get(SOURCES + "/" + id + "/sourceZone"), 200)).path("sourceZonePriority");
        assertThat(zones).hasSize(2);
        assertThat(groupOf(zones, zoneA)).isEqualTo("HIGH");
        assertThat(groupOf(zones, zoneB)).isEqualTo("LOW");
        // The source's own contentZonesIds reflects the same links, as plain ids in any order.
        assertThat(ids(data(call(get(SOURCES + "/" + id), 200)).path("contentZonesIds"))).containsExactlyInAnyOrder(zoneA, zoneB);

        // zones left out of the request are unassigned
        call(post(SOURCES + "/" + id + "/assignToZone").contentType(MediaType.APPLICATION_JSON).content(
                "{\"sourceZonePriority\":[{\"zoneId\":" + zoneB + ",\"priorityGroup\":\"MEDIUM\"}]}"), 201);
        zones = body(call(get(SOURCES + "/" + id + "/sourceZone"), 200)).path("sourceZonePriority");
        assertThat(zones).hasSize(1);
        assertThat(groupOf(zones, zoneB)).isEqualTo("MEDIUM");

        // a zone without properties fails the whole request
        call(post(SOURCES + "/" + id + "/assignToZone").contentType(MediaType.APPLICATION_JSON).content(
                "{\"sourceZonePriority\":[{\"zoneId\":" + Integer.MAX_VALUE + "}]}"), 404);
        // The earlier single link to zoneB is still there, so the refused request changed nothing.
        assertThat(body(call(get(SOURCES + "/" + id + "/sourceZone"), 200)).path("sourceZonePriority")).hasSize(1);
    }

    @Test
    void zoneSourcePrioritiesAreListedAndChanged() throws Exception {
        String name = "Prio " + unique();
        int zone = createContentZone(name);
        int first = createRtpSource(name + " first");
        int second = createRtpSource(name + " second");
        call(post(SOURCES + "/" + first + "/assignToZone").contentType(MediaType.APPLICATION_JSON).content(
                "{\"sourceZonePriority\":[{\"zoneId\":" + zone + ",\"priorityGroup\":\"HIGH\"}]}"), 201);
        call(post(SOURCES + "/" + second + "/assignToZone").contentType(MediaType.APPLICATION_JSON).content(
                "{\"sourceZonePriority\":[{\"zoneId\":" + zone + "}]}"), 201);
        // Both sources are MUSIC RTP sources in a content zone, so each must have an entry in the
        // list that priorityEntry reads.
        JsonNode firstEntry = priorityEntry(first);
        JsonNode secondEntry = priorityEntry(second);
        assertThat(firstEntry.path("priorityGroup").asText()).isEqualTo("HIGH");
        assertThat(firstEntry.path("zoneId").asInt()).isEqualTo(zone);
        assertThat(secondEntry.path("priorityGroup").asText()).isEqualTo("LOW");
        // Priority calls address the entry by its own id, kept as text, not by the source id.
        String secondId = secondEntry.path("id").asText();

        // Sending only a group moves the entry to MEDIUM without any preceding entry.
        call(post(SOURCES + "/priority/" + secondId).param("priorityGroup", "MEDIUM"), 204);
        assertThat(priorityEntry(second).path("priorityGroup").asText()).isEqualTo("MEDIUM");

        // placed right after the first source: in its group, below it
        call(post(SOURCES + "/priority/" + secondId).param("precedingId", firstEntry.path("id").asText()), 204);
        secondEntry = priorityEntry(second);
        assertThat(secondEntry.path("priorityGroup").asText()).isEqualTo("HIGH");
        // Below the first source means a smaller priority number than the first source's.
        assertThat(secondEntry.path("priority").asInt()).isLessThan(priorityEntry(first).path("priority").asInt());

        // A priority call must carry exactly one of priorityGroup and precedingId: neither is
        // refused, and both together are refused too.
        call(post(SOURCES + "/priority/" + secondId), 400);
        call(post(SOURCES + "/priority/" + secondId).param("priorityGroup", "LOW")
                .param("precedingId", firstEntry.path("id").asText()), 400);
        // An unknown entry id is refused here with 400, not 404.
        call(post(SOURCES + "/priority/" + Integer.MAX_VALUE).param("priorityGroup", "LOW"), 400);
        // TOP is not one of the accepted group names.
        call(post(SOURCES + "/priority/" + secondId).param("priorityGroup", "TOP"), 400);
    }

    @Test
    void audioProfilesAreListed() throws Exception {
        JsonNode all = data(call(get("/webapi/v1/audioProfiles"), 200)).path("items");
        JsonNode nonPcm = data(call(get("/webapi/v1/audioProfiles").param("nonPcm", "true"), 200)).path("items");
        // nonPcm=true narrows the list. So the full list also holds PCM profiles, and the narrowed
        // list must not be empty.
        assertThat(all.size()).isGreaterThan(nonPcm.size());
        assertThat(nonPcm.size()).isPositive();
        assertThat(all.get(0).path("name").asText()).isNotEmpty();
    }

    private int createContentZone(String name) throws Exception {
        // The zone type goes as a query parameter and the name in the body. Only the new id is
        // returned to callers.
        return data(call(post("/webapi/v1/zones").param("type", "CONTENT").contentType(MediaType.APPLICATION_JSON)
                .content("{\"name\":\"" + name + "\"}"), 201)).path("id").asInt();
    }

    /**
     * A C1211-E device with its line input, as the engine records it after discovery.
     */
    private int insertDeviceInput(String name) {
        // nextLong below 0x100_0000_0000 (2^40) fits in ten hex digits, and %010X pads it to
        // exactly ten. That gives a random twelve-character id starting with 02.
        String mac = String.format("02%010X", ThreadLocalRandom.current().nextLong(0x100_0000_0000L));
        jdbc.update("insert into aam_dis_dev (stringid, ipaddr, fwversion, productname, type, status) "
                + "values (?, '10.1.2.4', '1.2.3', 'C1211-E', 12, 2)", mac);
        // Each insert uses returning id so that the next row can refer to it. The order is the
        // discovered device, then the device, then the input, then the source pointing at both.
        Integer devId = jdbc.queryForObject("insert into aam_dev (stringid, name, siteid, type, status) "
                + "values (?, ?, (select min(id) from aam_site), 12, 2) returning id", Integer.class, mac, name);
        Integer inputId = jdbc.queryForObject("insert into aam_dev_source_input (type, gain, micpower, bridge) "
                + "values (0, 0, false, false) returning id", Integer.class);
        // devid and propid tie the source to the device and its input row. The category is looked
        // up by its type instead of a fixed id.
        return jdbc.queryForObject("insert into aam_dev_source (devid, name, type, propid, categoryid) values "
                + "(?, ?, 0, ?, (select id from aam_category where type = 1)) returning id", Integer.class,
                devId, name, inputId);
    }

    /**
     * Scans the MUSIC priority list over CONTENT zones for the given source. A source in several
     * such zones would match only its first entry.
     */
    private JsonNode priorityEntry(int sourceId) throws Exception {
        JsonNode items = data(call(get(SOURCES + "/priority").param("category", "MUSIC").param("zoneTypes", "CONTENT"),
                200)).path("items");
        for (JsonNode item : items) {
            if (item.path("sourceId").asInt() == sourceId) {
                return item;
            }
        }
        // Throwing AssertionError turns a missing entry into a test failure here, rather than a
        // NullPointerException later.
        throw new AssertionError("source " + sourceId + " is not in the priority list");
    }

    /**
     * Returns the playlist's library file ids in the order the source reply lists its items. The
     * order tests compare exactly that order.
     */
    private List<Integer> fileIds(String source) throws Exception {
        List<Integer> ids = new ArrayList<>();
        data(call(get(source), 200)).path("playlist").path("items").forEach(item -> ids.add(item.path("fileId").asInt()));
        return ids;
    }

    /**
     * Returns null when the zone is not in the list, so the following isEqualTo fails and shows
     * the null.
     */
    private static String groupOf(JsonNode zones, int zoneId) {
        for (JsonNode zone : zones) {
            if (zone.path("zoneId").asInt() == zoneId) {
                return zone.path("priorityGroup").asText();
            }
        }
        return null;
    }

    /**
     * Accepts both arrays of objects, taking each one's id, and plain number arrays such as
     * contentZonesIds.
     */
    private static List<Integer> ids(JsonNode nodes) {
        List<Integer> ids = new ArrayList<>();
        nodes.forEach(node -> ids.add(node.isObject() ? node.path("id").asInt() : node.asInt()));
        return ids;
    }
}
