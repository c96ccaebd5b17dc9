/*
 * Calls TargetsService and AudioFilesService beans directly rather than through HTTP. Because it
 * extends ApiTestBase rather than the operational base, no site API switch or digest is involved.
 * Errors come as AxisErrorException, and status reads the code from its error response. Device and
 * library rows are inserted with SQL, the same way the operational tests insert them.
 */
package com.dortedex.aam.admin.operationalapi;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dortedex.aam.admin.ApiTestBase;
import com.dortedex.aam.admin.operationalapi.audiofiles.AudioFiles;
import com.dortedex.aam.admin.operationalapi.audiofiles.AudioFilesService;
import com.dortedex.aam.admin.operationalapi.targets.Targets;
import com.dortedex.aam.admin.operationalapi.targets.TargetsModify;
import com.dortedex.aam.admin.operationalapi.targets.TargetsService;

import cz.nn.common.spring.web.error.AxisErrorException;

import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Targets and audio files, public calls of their services (no route names them).
 */
class TargetsAndAudioFilesTest extends ApiTestBase {

    @Autowired
    private TargetsService targetsService;

    @Autowired
    private AudioFilesService audioFilesService;

    private int rootZoneId() {
        return jdbc.queryForObject("select min(id) from aam_zone where type = 0", Integer.class);
    }

    private static int status(AxisErrorException e) {
        // Unwraps the numeric code from the exception's error response, which the tests compare
        // with 404 or 400.
        return e.getAxisErrorResponse().getError().getCode();
    }

    @Test
    void targetsAreListedReadAndSwitched() {
        String root = "zon_" + rootZoneId();
        String site = "sit_" + jdbc.queryForObject("select min(id) from aam_site", Integer.class);
        // Both the root zone and the lowest-id site must be among the targets, with ids prefixed
        // zon_ and sit_.
        assertTrue(targetsService.getTargets().stream().map(Targets::getId).toList().containsAll(List.of(root, site)));
        // The first child of the site target is the root zone.
        assertEquals(root, targetsService.getOneTargets(site).getChildren().get(0));

        // a discovered device with one sink
        Integer devId = jdbc.queryForObject("insert into aam_dev (name, stringid) values ('target test', ?) returning id",
                Integer.class, UUID.randomUUID().toString().substring(0, 12));
        Integer sinkId = jdbc.queryForObject("insert into aam_dev_sink (devid, name) values (?, 'out') returning id",
                Integer.class, devId);
        // A sink becomes a target whose id is dev_ followed by the sink id, not the device id.
        assertEquals("dev_" + sinkId, targetsService.getOneTargets("dev_" + sinkId).getId());

        TargetsModify off = new TargetsModify();
        off.setEnabled(false);
        targetsService.patchOneTargets("dev_" + sinkId, off);
        // Disabling the sink target writes enable = false on its device row.
        assertEquals(false, jdbc.queryForObject("select enable from aam_dev where id = ?", Boolean.class, devId));
    }

    @Test
    void targetsAreCheckedById() {
        // An unknown prefix, a non-numeric id and an unknown zone id each give 404.
        assertEquals(404, status(assertThrows(AxisErrorException.class, () -> targetsService.getOneTargets("abc_1"))));
        assertEquals(404, status(assertThrows(AxisErrorException.class, () -> targetsService.getOneTargets("zon_x"))));
        assertEquals(404, status(assertThrows(AxisErrorException.class, () -> targetsService.getOneTargets("zon_999999999"))));
        TargetsModify off = new TargetsModify();
        off.setEnabled(false);
        // Disabling the root zone is refused with 400.
        assertEquals(400, status(assertThrows(AxisErrorException.class,
                () -> targetsService.patchOneTargets("zon_" + rootZoneId(), off))));
    }

    @Test
    void audioFilesAreListedAndRead() {
        // The stored path uses a backslash: Closing\o17-<uuid>.mp3 must read back as path
        // /Closing/, a name starting with o17- and a length of 35.613 from the duration 35613.
        Integer id = jdbc.queryForObject("insert into aam_library_item (libraryid, path, duration) "
                + "select min(id), ?, 35613 from aam_library returning id", Integer.class, "Closing\\o17-" + UUID.randomUUID() + ".mp3");
        AudioFiles file = audioFilesService.getOneAudioFile(id);
        assertEquals("/Closing/", file.getPath());
        assertTrue(file.getName().startsWith("o17-"));
        assertEquals(35.613, file.getLength());
        assertEquals(jdbc.queryForObject("select name from aam_library where id = (select min(id) from aam_library)", String.class),
                file.getLibrary());
        // Ids in the list are strings, so they are compared with id.toString().
        assertTrue(audioFilesService.getAudioFiles().stream().anyMatch(f -> f.getId().equals(id.toString())));

        assertEquals(404, status(assertThrows(AxisErrorException.class, () -> audioFilesService.getOneAudioFile(999999999))));
    }
}
