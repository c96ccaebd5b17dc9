/*
 * Tests the scheduler create, read, update and delete endpoints. A body from the base helper is
 * posted for a content zone and a source, read back, replaced by PUT with a weekly repetition, and
 * deleted. After the delete, its rows in db_itf_scheduler_times are gone too. Further tests swap
 * the source of an announcement scheduler and send a library file instead of a source id, for
 * which a PLAYFILE source is created. Invalid bodies must be refused with 400 or 422 and leave no
 * scheduler row behind.
 */
package com.dortedex.aam.admin.scheduler;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.put;

import com.fasterxml.jackson.databind.JsonNode;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;

import org.junit.jupiter.api.Test;
import org.springframework.http.MediaType;
import org.springframework.util.FileSystemUtils;

/**
 * Schedulers through the web API.
 */
class SchedulerApiTest extends SchedulerTestBase {

    @Test
    void schedulerIsCreatedReadChangedAndDeleted() throws Exception {
        String name = "Morning " + unique();
        int zoneId = createZone("CONTENT", name + " zone");
        int sourceId = createSource(name + " music", "MUSIC");

        // A daily 09:00–09:45 slot that ends after three occurrences. The 201 reply echoes the
        // stored scheduler, including its new id.
        JsonNode created = data(call(post(SCHEDULERS).contentType(MediaType.APPLICATION_JSON).content(scheduler(zoneId,
                "MUSIC", name, sourceId, "\"specificTimes\":[{\"startTime\":\"09:00\",\"endTime\":\"09:45\"}],"
                        + "\"repeatType\":\"DAY\",\"dailyRecurrencesType\":\"DAYS\",\"dayEvery\":1,"
                        + "\"endOnType\":\"END_BY_OCCURENCIES\",\"maxOccurencies\":3")), 201));
        int id = created.path("id").asInt();
        assertThat(created.path("zoneId").asInt()).isEqualTo(zoneId);
        assertThat(created.path("name").asText()).isEqualTo(name);
        assertThat(created.path("sources").get(0).path("sourceId").asInt()).isEqualTo(sourceId);
        assertThat(created.path("specificTimes").get(0).path("endTime").asText()).isEqualTo("09:45");
        assertThat(created.path("repeatType").asText()).isEqualTo("DAY");
        assertThat(created.path("maxOccurencies").asInt()).isEqualTo(3);
        assertThat(created.path("colorId").asInt()).isEqualTo(colourId());

        // The PUT replaces the whole scheduler: weekly on Monday and Thursday at 10:00–11:00, with
        // no end and autostart off. onTue, which is not sent, must read back as false.
        call(put(SCHEDULERS + "/" + id).contentType(MediaType.APPLICATION_JSON).content(scheduler(zoneId, "MUSIC",
                name + " weekly", sourceId, "\"specificTimes\":[{\"startTime\":\"10:00\",\"endTime\":\"11:00\"}],"
                        + "\"repeatType\":\"WEEK\",\"weekEvery\":1,\"onMon\":true,\"onThu\":true,\"autostart\":false")), 204);
        JsonNode read = data(call(get(SCHEDULERS + "/" + id), 200));
        assertThat(read.path("name").asText()).isEqualTo(name + " weekly");
        assertThat(read.path("repeatType").asText()).isEqualTo("WEEK");
        assertThat(read.path("onMon").asBoolean()).isTrue();
        assertThat(read.path("onTue").asBoolean()).isFalse();
        assertThat(read.path("specificTimes").get(0).path("startTime").asText()).isEqualTo("10:00");
        assertThat(read.path("autostart").asBoolean()).isFalse();

        call(delete(SCHEDULERS + "/" + id), 204);
        call(get(SCHEDULERS + "/" + id), 404);
        // The scheduler's times are deleted together with the scheduler.
        assertThat(jdbc.queryForObject("select count(*) from db_itf_scheduler_times where schedulerid = ?",
                Integer.class, id)).isZero();
    }

    @Test
    void announcementSchedulerTakesAnotherSource() throws Exception {
        String name = "Bell " + unique();
        int zoneId = createZone("CONTENT", name + " zone");
        int gong = createSource(name + " gong", "ANNOUNCEMENT");
        int bell = createSource(name + " bell", "ANNOUNCEMENT");
        // repeatType NONE with only a start time makes a one-off announcement. The same timing is
        // sent again in the PUT, so only the source changes.
        String timing = "\"specificTimes\":[{\"startTime\":\"12:00\"}],\"repeatType\":\"NONE\"";
        int id = createScheduler(scheduler(zoneId, "ANNOUNCEMENT", name, gong, timing));

        call(put(SCHEDULERS + "/" + id).contentType(MediaType.APPLICATION_JSON)
                .content(scheduler(zoneId, "ANNOUNCEMENT", name, bell, timing)), 204);
        JsonNode read = data(call(get(SCHEDULERS + "/" + id), 200));
        assertThat(read.path("sources").get(0).path("sourceId").asInt()).isEqualTo(bell);
        assertThat(read.path("specificTimes").get(0).path("startTime").asText()).isEqualTo("12:00");
    }

    @Test
    void libraryFileSchedulerGetsItsSingleFileSource() throws Exception {
        String name = "File-" + unique();
        int zoneId = createZone("CONTENT", name + " zone");
        // The folder is created under the root path of the lowest-numbered library of category 3.
        // It is named after the unique scheduler name, so parallel or repeated runs do not share
        // it.
        Path dir = Files.createDirectories(Path.of(jdbc.queryForObject(
                "select rootpath from aam_library where id = (select min(id) from aam_library where category = 3)",
                String.class), name));
        Files.write(dir.resolve("a.wav"), "RIFF".getBytes());
        // The item row points at the file by a path relative to the library root, built with the
        // platform separator, and returns the new item's id.
        int itemId = jdbc.queryForObject("insert into aam_library_item (libraryid, path) values "
                + "((select min(id) from aam_library where category = 3), ?) returning id", Integer.class,
                name + File.separator + "a.wav");
        try {
            // sourceId 0 is replaced by a libraryItem reference, so the body names a file instead
            // of an existing source. The reply then lists the source created for that file.
            JsonNode created = data(call(post(SCHEDULERS).contentType(MediaType.APPLICATION_JSON).content(scheduler(zoneId,
                    "ANNOUNCEMENT", name, 0, "\"specificTimes\":[{\"startTime\":\"12:00\"}],\"repeatType\":\"NONE\"")
                    .replace("\"sourceId\":0", "\"libraryItem\":{\"id\":" + itemId + "}")), 201));
            // That source must be a PLAYFILE whose playlist has the library item as its first
            // entry.
            JsonNode source = data(call(get("/webapi/v1/sources/" + created.path("sources").get(0).path("sourceId").asInt()), 200));
            assertThat(source.path("sourceType").asText()).isEqualTo("PLAYFILE");
            assertThat(source.path("playlist").path("items").get(0).path("fileId").asInt()).isEqualTo(itemId);
        } finally {
            // The folder is removed even when an assertion above fails.
            FileSystemUtils.deleteRecursively(dir);
        }
    }

    @Test
    void invalidSchedulersAreRefused() throws Exception {
        String name = "Refused " + unique();
        int zoneId = createZone("CONTENT", name + " zone");
        int physicalZoneId = createZone("PHYSICAL", name + " hall");
        int sourceId = createSource(name + " music", "MUSIC");
        // A single 10:00–11:00 slot without repetition; each request below is valid apart from the
        // one fault it adds.
        String once = "\"specificTimes\":[{\"startTime\":\"10:00\",\"endTime\":\"11:00\"}],\"repeatType\":\"NONE\"";

        // a time that ends before it starts
        call(post(SCHEDULERS).contentType(MediaType.APPLICATION_JSON).content(scheduler(zoneId, "MUSIC", name, sourceId,
                "\"specificTimes\":[{\"startTime\":\"11:00\",\"endTime\":\"10:00\"}],\"repeatType\":\"NONE\"")), 400);
        // a start date in the past
        String yesterday = scheduler(zoneId, "MUSIC", name, sourceId, once)
                .replace(LocalDate.now().toString(), LocalDate.now().minusDays(1).toString());
        assertThat(error(call(post(SCHEDULERS).contentType(MediaType.APPLICATION_JSON).content(yesterday), 422))
                .path("messageKey").asText()).isEqualTo("AXIS_AAM_INVALID_START_DATE");
        // a zone that is not a content zone
        assertThat(error(call(post(SCHEDULERS).contentType(MediaType.APPLICATION_JSON)
                .content(scheduler(physicalZoneId, "MUSIC", name, sourceId, once)), 422))
                .path("messageKey").asText()).isEqualTo("AXIS_AAM_MUST_BE_CONTENT");
        // an update without its category
        call(put(SCHEDULERS + "/" + Integer.MAX_VALUE).contentType(MediaType.APPLICATION_JSON)
                .content(scheduler(zoneId, "MUSIC", name, sourceId, once).replace("\"category\":\"MUSIC\",", "")), 400);
        // a daily repetition without its kind
        call(post(SCHEDULERS).contentType(MediaType.APPLICATION_JSON).content(scheduler(zoneId, "MUSIC", name, sourceId,
                "\"specificTimes\":[{\"startTime\":\"10:00\"}],\"repeatType\":\"DAY\"")), 400);
        // nothing of the refused requests was kept
        assertThat(jdbc.queryForObject("select count(*) from db_itf_schedulers where name = ?", Integer.class, name))
                .isZero();

        // Reading or deleting a scheduler id that does not exist both give 404.
        call(get(SCHEDULERS + "/" + Integer.MAX_VALUE), 404);
        call(delete(SCHEDULERS + "/" + Integer.MAX_VALUE), 404);
    }
}
