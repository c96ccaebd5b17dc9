/*
 * Drives the zone endpoints through the shared MockMvc helpers, and each test builds its own
 * zones, sources and devices under a random 12-character prefix, so lists can be filtered to that
 * test's rows. createZone POSTs the zone type as a query parameter and returns the new id;
 * createSource makes sources through the API, while insertDeviceWithSink writes devices straight
 * to the database. Each area is first driven through its successful paths: create, PUT, merge
 * patch and JSON Patch, device listing, zone sources and volumes. The refusals come after,
 * checking status codes and, in places, that a refused request left the stored data as it was.
 * Physical zones form a tree under a root zone, while content zones are flat and hold zone
 * sources.
 */
package com.dortedex.aam.admin.zone;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.patch;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.put;

import com.dortedex.aam.admin.ApiTestBase;
import com.fasterxml.jackson.databind.JsonNode;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.springframework.http.MediaType;
import org.springframework.test.web.servlet.MvcResult;

/**
 * Zones through the web API: zones and their tree, the devices in a zone, content
 * zone sources, the global zone-source list and zone volumes.
 */
class ZoneApiTest extends ApiTestBase {

    private static final String ZONES = "/webapi/v1/zones";

    @Test
    void zonesCanBeCreatedReadListedChangedAndDeleted() throws Exception {
        String prefix = unique();
        // A zone created without parentZoneId is attached to this root, as the parent check below
        // confirms.
        int rootId = data(call(get(ZONES + "/rootZone"), 200)).path("id").asInt();
        int parent = createZone("PHYSICAL", prefix + " building", null);
        int child = createZone("PHYSICAL", prefix + " floor", parent);

        JsonNode zone = data(call(get(ZONES + "/" + child), 200));
        assertThat(zone.path("name").asText()).isEqualTo(prefix + " floor");
        assertThat(zone.path("parentZoneId").asInt()).isEqualTo(parent);
        assertThat(data(call(get(ZONES + "/" + parent), 200)).path("parentZoneId").asInt()).isEqualTo(rootId);

        // The prefix query matches only this test's two zones, and the building is expected first
        // in the returned order.
        JsonNode list = data(call(get(ZONES).param("type", "PHYSICAL").param("query", prefix), 200));
        assertThat(list.path("totalItems").asInt()).isEqualTo(2);
        assertThat(list.path("items").get(0).path("name").asText()).isEqualTo(prefix + " building");

        // PUT sends name, enabled and muted as "TRUE"/"FALSE" strings. The parent is not part of
        // the body, yet it is kept.
        call(put(ZONES + "/" + child).param("type", "PHYSICAL").contentType(MediaType.APPLICATION_JSON)
                .content("{\"name\":\"" + prefix + " floor 1\",\"enabled\":\"TRUE\",\"muted\":\"FALSE\"}"), 204);
        // A merge patch changes only muted; the JSON Patch next replaces only /enabled. Both must
        // leave the name from the PUT in place.
        call(patch(ZONES + "/" + child).param("type", "PHYSICAL").contentType("application/merge-patch+json")
                .content("{\"muted\":\"TRUE\"}"), 204);
        call(patch(ZONES + "/" + child).param("type", "PHYSICAL").contentType("application/json-patch+json")
                .content("[{\"op\":\"replace\",\"path\":\"/enabled\",\"value\":\"FALSE\"}]"), 204);
        zone = data(call(get(ZONES + "/" + child), 200));
        assertThat(zone.path("name").asText()).isEqualTo(prefix + " floor 1");
        assertThat(zone.path("muted").asText()).isEqualTo("TRUE");
        assertThat(zone.path("enabled").asText()).isEqualTo("FALSE");
        assertThat(zone.path("parentZoneId").asInt()).isEqualTo(parent);

        // The parent has one level of children below it, so maxDepth is 1.
        assertThat(data(call(get(ZONES + "/" + parent + "/maxChildDepth").param("type", "PHYSICAL"), 200))
                .path("maxDepth").asInt()).isEqualTo(1);

        call(delete(ZONES + "/" + child), 204);
        call(get(ZONES + "/" + child), 404);
    }

    @Test
    void devicesOfAZoneAreListedDirectlyAndRecursively() throws Exception {
        String prefix = unique();
        int parent = createZone("PHYSICAL", prefix + " hall", null);
        int child = createZone("PHYSICAL", prefix + " corner", parent);
        // Builds a MAC from the prefix's first six hex characters, e.g. prefix "a1b2c3d4e5f6"
        // gives 02:00:00:a1:b2:c3.
        String mac = "02:00:00:" + prefix.substring(0, 2) + ":" + prefix.substring(2, 4) + ":" + prefix.substring(4, 6);
        int sinkId = insertDeviceWithSink(mac, prefix + " speaker");

        // The sink is put into the child zone through a merge patch of sinkIds.
        call(patch(ZONES + "/" + child).param("type", "PHYSICAL").contentType("application/merge-patch+json")
                .content("{\"sinkIds\":[" + sinkId + "]}"), 204);

        // devices lists only the zone's own sinks, so the parent shows none, while devicesRec also
        // walks child zones.
        assertThat(macs(data(call(get(ZONES + "/" + child + "/devices"), 200)))).containsExactly(mac);
        assertThat(macs(data(call(get(ZONES + "/" + parent + "/devices"), 200)))).isEmpty();
        assertThat(macs(data(call(get(ZONES + "/" + parent + "/devicesRec"), 200)))).containsExactly(mac);
    }

    @Test
    void contentZoneSourcesCanBeAssignedReadChangedAndDeleted() throws Exception {
        String prefix = unique();
        int contentZone = createZone("CONTENT", prefix + " content", null);
        int sourceId = createSource(prefix + " music", "MUSIC");
        String sources = ZONES + "/" + contentZone + "/sources";

        // The 201 response echoes the source id and the priority group, and nests the source with
        // its name.
        JsonNode created = data(call(post(sources).contentType(MediaType.APPLICATION_JSON)
                .content("{\"sourceId\":" + sourceId + ",\"priorityGroup\":\"HIGH\"}"), 201));
        int zoneSourceId = created.path("id").asInt();
        assertThat(created.path("sourceId").asInt()).isEqualTo(sourceId);
        assertThat(created.path("priorityGroup").asText()).isEqualTo("HIGH");
        assertThat(created.path("source").path("name").asText()).isEqualTo(prefix + " music");

        JsonNode list = data(call(get(sources), 200));
        assertThat(list.path("totalItems").asInt()).isEqualTo(1);
        assertThat(list.path("items").get(0).path("id").asInt()).isEqualTo(zoneSourceId);
        int otherSourceId = createSource(prefix + " news", "MUSIC");
        // A second source is assigned without a priority group so that the filter below has a row
        // to leave out.
        call(post(sources).contentType(MediaType.APPLICATION_JSON).content("{\"sourceId\":" + otherSourceId + "}"), 201);
        // The query "<prefix> mu" matches the music source but not the news source, so one item
        // remains.
        JsonNode filtered = data(call(get(sources).param("query", prefix + " mu"), 200));
        assertThat(filtered.path("totalItems").asInt()).isEqualTo(1);
        assertThat(filtered.path("items").get(0).path("id").asInt()).isEqualTo(zoneSourceId);

        // PUT must repeat sourceId; the merge patch after it changes only muted, so enabled and
        // priorityGroup keep the values from the PUT.
        call(put(sources + "/" + zoneSourceId).contentType(MediaType.APPLICATION_JSON)
                .content("{\"sourceId\":" + sourceId + ",\"enabled\":\"FALSE\",\"priorityGroup\":\"LOW\"}"), 204);
        call(patch(sources + "/" + zoneSourceId).contentType("application/merge-patch+json")
                .content("{\"muted\":\"TRUE\"}"), 204);
        JsonNode zoneSource = data(call(get(sources + "/" + zoneSourceId), 200));
        assertThat(zoneSource.path("enabled").asText()).isEqualTo("FALSE");
        assertThat(zoneSource.path("muted").asText()).isEqualTo("TRUE");
        assertThat(zoneSource.path("priorityGroup").asText()).isEqualTo("LOW");

        call(delete(sources + "/" + zoneSourceId), 204);
        call(get(sources + "/" + zoneSourceId), 404);
        // After the delete, only the news zone source is left in the zone.
        assertThat(data(call(get(sources), 200)).path("totalItems").asInt()).isEqualTo(1);
    }

    @Test
    void zoneSourcesAreListedGloballyByCategory() throws Exception {
        String prefix = unique();
        int contentZone = createZone("CONTENT", prefix + " content", null);
        int sourceId = createSource(prefix + " ads", "ADVERTISEMENT");
        int zoneSourceId = data(call(post(ZONES + "/" + contentZone + "/sources").contentType(MediaType.APPLICATION_JSON)
                .content("{\"sourceId\":" + sourceId + ",\"priorityGroup\":\"MEDIUM\"}"), 201)).path("id").asInt();

        // Other tests may add advertisement zone sources too, so every item is scanned for this
        // test's id.
        JsonNode items = data(call(get("/webapi/v1/zoneSources").param("category", "ADVERTISEMENT"), 200)).path("items");
        JsonNode item = null;
        for (JsonNode candidate : items) {
            if (candidate.path("id").asInt() == zoneSourceId) {
                item = candidate;
            }
        }
        assertThat(item).isNotNull();
        assertThat(item.path("zoneId").asInt()).isEqualTo(contentZone);
        assertThat(item.path("sourceName").asText()).isEqualTo(prefix + " ads");
        assertThat(item.path("priorityGroup").asText()).isEqualTo("MEDIUM");

        // The music category must not list the advertisement zone source.
        JsonNode music = data(call(get("/webapi/v1/zoneSources").param("category", "MUSIC"), 200)).path("items");
        for (JsonNode candidate : music) {
            assertThat(candidate.path("id").asInt()).isNotEqualTo(zoneSourceId);
        }
    }

    @Test
    void zoneVolumesCanBeReadSetAndReset() throws Exception {
        String prefix = unique();
        int zone = createZone("PHYSICAL", prefix + " lobby", null);
        String volumes = ZONES + "/" + zone + "/volumes";

        // The category segment is upper case here and lower case in the next PUT; both address the
        // same MUSIC entry.
        call(put(volumes + "/MUSIC").contentType(MediaType.APPLICATION_JSON)
                .content("{\"minGain\":-5000,\"maxGain\":0,\"defaultGainOffset\":-1000}"), 204);
        // Only the current offset and muted are sent, yet minGain from the first PUT is still
        // there afterwards.
        call(put(volumes + "/music").contentType(MediaType.APPLICATION_JSON)
                .content("{\"currentGainOffset\":-2000,\"muted\":\"TRUE\"}"), 204);

        JsonNode read = data(call(get(volumes), 200));
        assertThat(read.path("zoneId").asInt()).isEqualTo(zone);
        JsonNode music = read.path("volumes").path("MUSIC");
        assertThat(music.path("currentGainOffset").asInt()).isEqualTo(-2000);
        // When the zone has its own current offset, the aggregated value equals it.
        assertThat(music.path("currentGainOffsetAgg").asInt()).isEqualTo(-2000);
        assertThat(music.path("minGain").asInt()).isEqualTo(-5000);
        assertThat(music.path("muted").asText()).isEqualTo("TRUE");
        // This zone was created without a parent, and one parent volume entry is expected.
        assertThat(read.path("parentVolumes")).hasSize(1);

        // A non-recursive reset sets the current offset back to the default of -1000 set earlier.
        call(put(volumes + "/MUSIC/reset").contentType(MediaType.APPLICATION_JSON).content("{\"recursive\":false}"), 204);
        assertThat(data(call(get(volumes), 200)).path("volumes").path("MUSIC").path("currentGainOffset").asInt())
                .isEqualTo(-1000);
    }

    @Test
    void physicalTreeRulesAreEnforced() throws Exception {
        String prefix = unique();
        int rootId = data(call(get(ZONES + "/rootZone"), 200)).path("id").asInt();
        List<Integer> chain = new ArrayList<>();
        Integer parent = null;
        // Builds a chain of 10 nested physical zones, each the parent of the next.
        for (int level = 1; level <= 10; level++) {
            parent = createZone("PHYSICAL", prefix + " level " + level, parent);
            chain.add(parent);
        }
        // An eleventh level is refused with 422, and the first error names the reason and the
        // parentZoneId field.
        MvcResult tooDeep = call(post(ZONES).param("type", "PHYSICAL").contentType(MediaType.APPLICATION_JSON)
                .content("{\"name\":\"" + prefix + " level 11\",\"parentZoneId\":" + parent + "}"), 422);
        assertThat(error(tooDeep).path("errors").get(0).path("reason").asText()).isEqualTo("MAX_ZONES_LEVELS_REACHED");
        assertThat(error(tooDeep).path("errors").get(0).path("location").asText()).isEqualTo("parentZoneId");

        // A zone may not move below itself, and a move may not make the tree too deep.
        int first = chain.get(0);
        // Moving the top of the chain under its own fifth level would put it below itself, so 422.
        call(patch(ZONES + "/" + first).param("type", "PHYSICAL").contentType("application/merge-patch+json")
                .content("{\"parentZoneId\":" + chain.get(4) + "}"), 422);
        int other = createZone("PHYSICAL", prefix + " other", null);
        // other would sit at level 11 under the tenth chain zone, so 422; under the ninth it
        // becomes level 10, so 204.
        call(patch(ZONES + "/" + other).param("type", "PHYSICAL").contentType("application/merge-patch+json")
                .content("{\"parentZoneId\":" + chain.get(9) + "}"), 422);
        call(patch(ZONES + "/" + other).param("type", "PHYSICAL").contentType("application/merge-patch+json")
                .content("{\"parentZoneId\":" + chain.get(8) + "}"), 204);

        // Content zones are flat and never parents; the root zone cannot be changed or deleted.
        int content = createZone("CONTENT", prefix + " content", null);
        // A content zone with a parent, a physical zone under a content zone, and the unknown type
        // VOLUME are all refused.
        call(post(ZONES).param("type", "CONTENT").contentType(MediaType.APPLICATION_JSON)
                .content("{\"name\":\"" + prefix + " c2\",\"parentZoneId\":" + first + "}"), 422);
        call(post(ZONES).param("type", "PHYSICAL").contentType(MediaType.APPLICATION_JSON)
                .content("{\"name\":\"" + prefix + " p2\",\"parentZoneId\":" + content + "}"), 422);
        call(post(ZONES).param("type", "VOLUME").contentType(MediaType.APPLICATION_JSON)
                .content("{\"name\":\"" + prefix + " v\"}"), 400);
        // The root zone cannot be deleted through the API and answers 404.
        call(delete(ZONES + "/" + rootId), 404);

        // Deleting a physical zone deletes its whole subtree.
        call(delete(ZONES + "/" + first), 204);
        // The deepest chain zone and other, now moved into the chain, are gone; the content zone
        // was never in the tree and stays.
        call(get(ZONES + "/" + chain.get(9)), 404);
        call(get(ZONES + "/" + other), 404);
        call(get(ZONES + "/" + content), 200);
    }

    @Test
    void zoneRequestsAreChecked() throws Exception {
        String prefix = unique();
        int physical = createZone("PHYSICAL", prefix + " room", null);
        // An unknown id gives 404 on reads, on the device list and on PUT alike.
        call(get(ZONES + "/999999999"), 404);
        call(get(ZONES + "/999999999/devices"), 404);
        call(put(ZONES + "/999999999").param("type", "PHYSICAL").contentType(MediaType.APPLICATION_JSON)
                .content("{\"name\":\"x\",\"enabled\":\"TRUE\",\"muted\":\"FALSE\"}"), 404);
        // The type given must be the zone's type.
        call(put(ZONES + "/" + physical).param("type", "CONTENT").contentType(MediaType.APPLICATION_JSON)
                .content("{\"name\":\"x\",\"enabled\":\"TRUE\",\"muted\":\"FALSE\"}"), 400);
        // The type check applies to reads too: a physical zone asked for as CONTENT gives 400.
        call(get(ZONES + "/" + physical + "/maxChildDepth").param("type", "CONTENT"), 400);
        // name, enabled and muted are required, also after a patch.
        call(put(ZONES + "/" + physical).param("type", "PHYSICAL").contentType(MediaType.APPLICATION_JSON)
                .content("{\"name\":\"x\"}"), 400);
        // Setting name to null by merge patch is refused, as is a JSON Patch to a field that does
        // not exist and an unknown sink id.
        call(patch(ZONES + "/" + physical).param("type", "PHYSICAL").contentType("application/merge-patch+json")
                .content("{\"name\":null}"), 400);
        call(patch(ZONES + "/" + physical).param("type", "PHYSICAL").contentType("application/json-patch+json")
                .content("[{\"op\":\"replace\",\"path\":\"/noSuchField/x\",\"value\":1}]"), 400);
        call(patch(ZONES + "/" + physical).param("type", "PHYSICAL").contentType("application/merge-patch+json")
                .content("{\"sinkIds\":[999999999]}"), 400);
        // None of the refused requests may have changed the stored name.
        assertThat(data(call(get(ZONES + "/" + physical), 200)).path("name").asText()).isEqualTo(prefix + " room");
    }

    @Test
    void zoneSourceRulesAreEnforced() throws Exception {
        String prefix = unique();
        int contentZone = createZone("CONTENT", prefix + " content", null);
        int physical = createZone("PHYSICAL", prefix + " room", null);
        int sourceId = createSource(prefix + " music", "MUSIC");
        String sources = ZONES + "/" + contentZone + "/sources";
        String body = "{\"sourceId\":" + sourceId + "}";

        int zoneSourceId = data(call(post(sources).contentType(MediaType.APPLICATION_JSON).content(body), 201))
                .path("id").asInt();
        // A zone source created without priorityGroup is stored as LOW.
        assertThat(data(call(get(sources + "/" + zoneSourceId), 200)).path("priorityGroup").asText()).isEqualTo("LOW");
        // Assigning the same source to the same zone again gives 409; sources on a physical zone
        // and an unknown source id give 400.
        call(post(sources).contentType(MediaType.APPLICATION_JSON).content(body), 409);
        call(post(ZONES + "/" + physical + "/sources").contentType(MediaType.APPLICATION_JSON).content(body), 400);
        call(post(sources).contentType(MediaType.APPLICATION_JSON).content("{\"sourceId\":999999999}"), 400);

        // A zone source is only reachable through its own zone.
        int otherZone = createZone("CONTENT", prefix + " other", null);
        // A zone source read or patched through another zone's path answers 404.
        call(get(ZONES + "/" + otherZone + "/sources/" + zoneSourceId), 404);
        call(patch(ZONES + "/" + otherZone + "/sources/" + zoneSourceId).contentType("application/merge-patch+json")
                .content("{\"muted\":\"TRUE\"}"), 404);

        // Deleting the content zone releases its sources.
        call(delete(ZONES + "/" + contentZone), 204);
        // After the zone is deleted, no aam_prop_source row with the zone source's id remains.
        assertThat(jdbc.queryForObject("select count(*) from aam_prop_source where id = ?", Integer.class, zoneSourceId))
                .isZero();
    }

    @Test
    void musicZoneSourceListsAndDeletesItsSchedulers() throws Exception {
        String prefix = unique();
        int contentZone = createZone("CONTENT", prefix + " content", null);
        int sourceId = createSource(prefix + " music", "MUSIC");
        String sources = ZONES + "/" + contentZone + "/sources";
        // A one-off scheduler at 23:59 with repeatType NONE, tied to this zone and source.
        int schedulerId = createScheduler(scheduler(contentZone, "MUSIC", prefix, sourceId,
                "\"specificTimes\":[{\"startTime\":\"23:59\"}],\"repeatType\":\"NONE\""));

        // The zone has a single source, so the first item is that source, and it already lists the
        // scheduler without a date.
        JsonNode zoneSource = data(call(get(sources), 200)).path("items").get(0);
        assertThat(zoneSource.path("schedulers").get(0).path("id").asInt()).isEqualTo(schedulerId);
        // With a date, once the engine has expanded the scheduler into the calendar.
        JsonNode dated = null;
        // Polls up to 50 times with 200 ms sleeps, about 10 seconds, until the dated schedulers
        // list is present and not empty; dated is null before the first read.
        for (int i = 0; i < 50 && (dated == null || dated.isEmpty()); i++) {
            Thread.sleep(200);
            // The date is midnight of today in ISO local date-time form.
            dated = data(call(get(sources).param("date", LocalDate.now().atStartOfDay().toString()), 200))
                    .path("items").get(0).path("schedulers");
        }
        assertThat(dated.get(0).path("id").asInt()).isEqualTo(schedulerId);

        // Deleting a music zone source also deletes its schedulers, so the scheduler read answers
        // 404.
        call(delete(sources + "/" + zoneSource.path("id").asInt()), 204);
        call(get("/webapi/v1/schedulers/" + schedulerId), 404);
    }

    @Test
    void zoneVolumeRulesAreEnforced() throws Exception {
        String prefix = unique();
        int parent = createZone("PHYSICAL", prefix + " wing", null);
        int child = createZone("PHYSICAL", prefix + " room", parent);
        int content = createZone("CONTENT", prefix + " content", null);
        String parentVolumes = ZONES + "/" + parent + "/volumes";
        String childVolumes = ZONES + "/" + child + "/volumes";

        // The parent's PAGING range is -3000 to -100, with a current offset of -500 and muted set.
        call(put(parentVolumes + "/PAGING").contentType(MediaType.APPLICATION_JSON)
                .content("{\"minGain\":-3000,\"maxGain\":-100,\"currentGainOffset\":-500,\"muted\":\"TRUE\"}"), 204);
        // Out of range, and minimum above maximum.
        call(put(parentVolumes + "/paging").contentType(MediaType.APPLICATION_JSON)
                .content("{\"currentGainOffset\":0}"), 422);
        // As with the call above, where a current offset of 0 lies above maxGain -100, a minGain
        // of 0 above maxGain -100 gives 422.
        call(put(parentVolumes + "/PAGING").contentType(MediaType.APPLICATION_JSON)
                .content("{\"minGain\":0}"), 422);
        // A content zone has no category volumes; unknown zone.
        call(put(ZONES + "/" + content + "/volumes/music").contentType(MediaType.APPLICATION_JSON)
                .content("{\"currentGainOffset\":-100}"), 404);
        // An unknown zone's volumes give 404.
        call(get("/webapi/v1/zones/999999999/volumes"), 404);

        // Unset values of the child come from its parent.
        JsonNode paging = data(call(get(childVolumes), 200)).path("volumes").path("PAGING");
        assertThat(paging.path("currentGainOffset").isIntegralNumber()).isFalse();
        assertThat(paging.path("currentGainOffsetAgg").asInt()).isEqualTo(-500);
        assertThat(paging.path("mutedAgg").asText()).isEqualTo("TRUE");

        // A recursive reset also resets the zones below.
        call(put(childVolumes + "/PAGING").contentType(MediaType.APPLICATION_JSON)
                .content("{\"defaultGainOffset\":-700,\"currentGainOffset\":-900}"), 204);
        // The child had default -700 and current -900. After the parent's recursive reset, the
        // child's current offset is its default, -700, and the parent, which has no default, has
        // no current offset.
        call(put(parentVolumes + "/PAGING/reset").contentType(MediaType.APPLICATION_JSON)
                .content("{\"recursive\":true}"), 204);
        assertThat(data(call(get(childVolumes), 200)).path("volumes").path("PAGING").path("currentGainOffset").asInt())
                .isEqualTo(-700);
        assertThat(data(call(get(parentVolumes), 200)).path("volumes").path("PAGING").path("currentGainOffset")
                .isIntegralNumber()).isFalse();
    }

    private int createZone(String type, String name, Integer parentZoneId) throws Exception {
        // parentZoneId is left out of the body when null, which attaches the zone to the root.
        String body = "{\"name\":\"" + name + "\"" + (parentZoneId != null ? ",\"parentZoneId\":" + parentZoneId : "") + "}";
        return data(call(post(ZONES).param("type", type).contentType(MediaType.APPLICATION_JSON).content(body), 201))
                .path("id").asInt();
    }

    private int createSource(String name, String category) throws Exception {
        // Every source made here is an HW_ENDPOINT with an empty hws list; only the category
        // varies.
        return data(call(post("/webapi/v1/sources").contentType(MediaType.APPLICATION_JSON)
                .content("{\"name\":\"" + name + "\",\"sourceType\":\"HW_ENDPOINT\",\"category\":\"" + category
                        + "\",\"hwEndpoint\":{\"hws\":[]}}"),
                201)).path("id").asInt();
    }

    /**
     * A managed device with one sink, as discovery and assignment leave it.
     */
    private int insertDeviceWithSink(String mac, String name) {
        // The device row is inserted directly, and its returned id is then used to attach the
        // sink.
        Integer devId = jdbc.queryForObject("insert into aam_dev (name, stringid, type, status) values (?, ?, 2, 2) "
                + "returning id", Integer.class, name, mac);
        // Returns the sink id, not the device id, because zones are given sinks.
        return jdbc.queryForObject("insert into aam_dev_sink (devid, name) values (?, ?) returning id", Integer.class,
                devId, name);
    }

    private static List<String> macs(JsonNode page) {
        // Collects each item's mac in list order; a page without items gives an empty list.
        List<String> macs = new ArrayList<>();
        page.path("items").forEach(item -> macs.add(item.path("mac").asText()));
        return macs;
    }

    private static String unique() {
        // Twelve hex characters of a random UUID with the dashes removed, which the MAC builder
        // above slices into pairs.
        return UUID.randomUUID().toString().replace("-", "").substring(0, 12);
    }
}
