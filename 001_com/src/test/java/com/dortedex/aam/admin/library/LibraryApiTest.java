/*
 * Drives the library web API against the seeded "Music" library, mostly through MockMvc, and
 * checks the results in the filesystem and in aam_library_item through JDBC. createFolder finds
 * the library's id and root and makes a random subfolder. Every test builds its relative paths
 * with path() and its URLs with lib(), so the files and rows it touches stay under that subfolder.
 * Tests that depend on the filesystem watcher poll the database with bounded sleeps instead of
 * asserting at once. removeFolder runs after each test and deletes the subfolder's rows and files.
 */
package com.dortedex.aam.admin.library;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.multipart;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import com.dortedex.aam.admin.ApiTestBase;
import com.dortedex.aam.admin.listener.LibraryFSEventProcessor;
import com.dortedex.aam.admin.service.LibraryService;
import com.fasterxml.jackson.databind.JsonNode;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.mock.web.MockMultipartFile;
import org.springframework.test.web.servlet.MvcResult;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;
import org.springframework.util.FileSystemUtils;

/**
 * Libraries on the seeded "Music" library: its folder on this machine, the web API
 * over it, and the watcher that keeps aam_library_item in step with the folder. Each test works in
 * a folder of its own and removes it with its items.
 */
class LibraryApiTest extends ApiTestBase {

    /**
     * Base path for every request; lib() adds the Music id to it.
     */
    private static final String LIBRARIES = "/webapi/v1/libraries";

    @Autowired
    private LibraryService libraryService;

    @Autowired
    private TestRestTemplate rest;

    @Autowired
    private LibraryFSEventProcessor eventProcessor;

    /**
     * The next three fields are set again by createFolder before every test; dir is relative to
     * root, which is the form the API takes and returns.
     */
    private int musicId;
    private Path root;
    private String dir;

    @BeforeEach
    void createFolder() throws Exception {
        // queryForMap throws unless exactly one library is named Music, so the seed data must hold
        // that row.
        Map<String, Object> music = jdbc.queryForMap("select id, rootpath from aam_library where name = 'Music'");
        musicId = (Integer) music.get("id");
        root = Path.of((String) music.get("rootpath"));
        // A fresh UUID per test keeps its folder and rows apart from other tests and from
        // leftovers of earlier runs.
        dir = "t-" + UUID.randomUUID();
        Files.createDirectories(root.resolve(dir));
    }

    /**
     * Waits until the watcher is idle, so that it does not work on the rows while they go.
     */
    @AfterEach
    void removeFolder() throws Exception {
        // Always sleeps at least twice (the i < 2 term), then keeps waiting while the watcher is
        // busy. It is capped at 20 rounds of 250 ms, so the wait is between 0.5 s and 5 s, and
        // cleanup goes ahead even if the watcher is still busy.
        for (int i = 0; i < 20 && (i < 2 || !eventProcessor.isReady()); i++) {
            Thread.sleep(250);
        }
        // starts_with also removes nested items such as dir/pack3/inner/p3.wav, not only direct
        // children.
        jdbc.update("delete from aam_library_item where libraryid = ? and starts_with(path, ?)", musicId, dir);
        FileSystemUtils.deleteRecursively(root.resolve(dir));
    }

    @Test
    void librariesAreListedAndRead() throws Exception {
        List<String> names = new ArrayList<>();
        // Uses contains rather than containsExactly, so other libraries may exist beside the two
        // seeded ones.
        data(call(get(LIBRARIES), 200)).path("items").forEach(library -> names.add(library.path("name").asText()));
        assertThat(names).contains("Announcement", "Music");

        JsonNode music = data(call(get(LIBRARIES + "/" + musicId), 200));
        assertThat(music.path("name").asText()).isEqualTo("Music");
        assertThat(music.path("category").asText()).isEqualTo("MUSIC");
        // Integer.MAX_VALUE serves as an id that no library has.
        call(get(LIBRARIES + "/" + Integer.MAX_VALUE), 404);
    }

    @Test
    void uploadedFilesAreListedAndDownloaded() throws Exception {
        // The separator comes from the platform because the API reports relative paths with it, as
        // path() shows.
        String sub = dir + File.separator + "new";
        call(post(lib("/createDirectory")).param("libPath", sub), 204);
        assertThat(root.resolve(sub)).isDirectory();

        byte[] wav = "RIFF wav test".getBytes();
        // Both files share the part name "files", so one request uploads two files.
        call(multipart(lib("/uploadFiles")).file(new MockMultipartFile("files", "b.wav", "audio/wav", wav))
                .file(new MockMultipartFile("files", "a.mp3", "audio/mpeg", new byte[] {1, 2, 3}))
                .param("libPath", dir), 204);
        assertThat(root.resolve(dir).resolve("b.wav")).hasBinaryContent(wav);

        // containsExactly fixes the order: the two files by name, then the new folder, all as
        // paths relative to the root.
        assertThat(paths(data(call(get(lib("/files")).param("libPath", dir), 200))))
                .containsExactly(path("a.mp3"), path("b.wav"), sub);
        // With sort name,desc the order is "new", "b.wav", "a.mp3", so index 0 is the folder and
        // index 2 is a.mp3.
        JsonNode items = data(call(get(lib("/items")).param("path", dir).param("sort", "name,desc"), 200)).path("items");
        assertThat(items.get(0).path("folder").asBoolean()).isTrue();
        assertThat(items.get(2).path("path").asText()).isEqualTo(path("a.mp3"));
        // An empty libPath lists the library root, which holds the test folder.
        assertThat(data(call(get(lib("/files")).param("libPath", ""), 200)).toString()).contains(dir);

        MvcResult download = call(get(lib("/downloadFile")).param("file", path("b.wav")), 200);
        assertThat(download.getResponse().getContentAsByteArray()).isEqualTo(wav);
        assertThat(download.getResponse().getHeader(HttpHeaders.CONTENT_DISPOSITION)).contains("b.wav");
    }

    /**
     * Three files: one at depth 1, one at depth 2 inside deep, and news.txt, which matches the
     * name but is never returned, so it is not counted as a library file.
     */
    @Test
    void searchFindsFilesByNameWithinTheDepth() throws Exception {
        Files.createDirectories(root.resolve(dir).resolve("deep"));
        Files.write(root.resolve(dir).resolve("Morning News.mp3"), new byte[] {1});
        Files.write(root.resolve(dir).resolve("deep").resolve("evening news.ogg"), new byte[] {1});
        Files.write(root.resolve(dir).resolve("news.txt"), new byte[] {1});

        // Ignoring case at depth 2 finds both audio files.
        assertThat(paths(data(call(search("news", true, 2), 200))))
                .containsExactly(path("Morning News.mp3"), path("deep" + File.separator + "evening news.ogg"));
        // Case-sensitive, "news" misses "Morning News.mp3" because of its capital N.
        assertThat(paths(data(call(search("news", false, 2), 200)))).containsExactly(path("deep" + File.separator + "evening news.ogg"));
        // A depth of 1 leaves out the file inside deep.
        assertThat(paths(data(call(search("news", true, 1), 200)))).containsExactly(path("Morning News.mp3"));

        // hasfiles takes the same fields as search and answers with a single boolean.
        assertThat(data(call(post(lib("/hasfiles")).contentType(MediaType.APPLICATION_JSON)
                .content("{\"libraryPath\":\"" + dir + "\",\"pattern\":\"Morning\",\"maxDepth\":1}"), 200)).asBoolean()).isTrue();
        // Even at depth 3, "txt" finds nothing, because news.txt is skipped.
        assertThat(data(call(post(lib("/hasfiles")).contentType(MediaType.APPLICATION_JSON)
                .content("{\"libraryPath\":\"" + dir + "\",\"pattern\":\"txt\",\"maxDepth\":3}"), 200)).asBoolean()).isFalse();
        // A search body with no pattern and no depth is refused with 400.
        call(post(lib("/search")).contentType(MediaType.APPLICATION_JSON).content("{\"libraryPath\":\"" + dir + "\"}"), 400);
    }

    @Test
    void acquireIdsMakesItemsOnlyForFiles() throws Exception {
        String file = path("song.flac");
        Files.write(root.resolve(file), new byte[] {1, 2});
        // Waits for the watcher's item and gives it time to settle. The row is then deleted, so
        // acquireIds has to create a new one.
        waitForItem(file, root.resolve(file));
        Thread.sleep(500);
        jdbc.update("delete from aam_library_item where libraryid = ? and path = ?", musicId, file);

        List<Integer> ids = new ArrayList<>();
        // Two paths go in but only one id comes back: the missing file gets none.
        data(call(acquireIds(file, path("missing.mp3")), 200)).forEach(id -> ids.add(id.asInt()));
        assertThat(ids).hasSize(1);
        // A second call for the same path returns the same id instead of a duplicate.
        assertThat(data(call(acquireIds(file), 200)).get(0).asInt()).isEqualTo(ids.get(0));

        JsonNode item = data(call(get(lib("/items/" + ids.get(0))), 200));
        assertThat(item.path("path").asText()).isEqualTo(file);
        assertThat(item.path("url").asBoolean()).isFalse();
        int announcementId = jdbc.queryForObject("select id from aam_library where name = 'Announcement'", Integer.class);
        // The same item id under another library gives 404, so item lookups are scoped to their
        // library.
        call(get(LIBRARIES + "/" + announcementId + "/items/" + ids.get(0)), 404);
    }

    @Test
    void urlItemsAreCreatedAndDeleted() throws Exception {
        // The URL embeds dir so that it is unique to this test.
        String url = "http://radio.example.org/" + dir;
        int id = data(call(post(lib("/createUrl")).contentType(MediaType.APPLICATION_JSON)
                .content("{\"url\":\"" + url + "\"}"), 200)).path("libItemId").asInt();
        JsonNode item = data(call(get(lib("/items/" + id)), 200));
        assertThat(item.path("url").asBoolean()).isTrue();
        assertThat(item.path("path").asText()).isEqualTo(url);

        // The first delete gives 204; repeating it gives 404 because the row is gone.
        call(post(lib("/deleteUrl")).contentType(MediaType.APPLICATION_JSON).content("{\"libItemId\":" + id + "}"), 204);
        call(post(lib("/deleteUrl")).contentType(MediaType.APPLICATION_JSON).content("{\"libItemId\":" + id + "}"), 404);
        // A value that is not a URL is refused with 400.
        call(post(lib("/createUrl")).contentType(MediaType.APPLICATION_JSON).content("{\"url\":\"no url\"}"), 400);
    }

    @Test
    void batchDeleteReportsEachPath() throws Exception {
        Files.createDirectories(root.resolve(dir).resolve("full"));
        Files.write(root.resolve(dir).resolve("full").resolve("x.mp3"), new byte[] {1});
        Files.write(root.resolve(dir).resolve("y.mp3"), new byte[] {1});

        // Results come in request order. The non-empty folder is refused without forced, y.mp3
        // goes, the missing file fails, and the empty path (the root) is refused.
        List<JsonNode> results = batchDelete(false, path("full"), path("y.mp3"), path("none.mp3"), "");
        assertThat(results).extracting(result -> result.path("deleted").asBoolean()).containsExactly(false, true, false, false);
        assertThat(root.resolve(dir).resolve("y.mp3")).doesNotExist();
        assertThat(root.resolve(dir).resolve("full")).isDirectory();
        assertThat(root).isDirectory();

        // With forced set, the non-empty folder is deleted.
        assertThat(batchDelete(true, path("full")).get(0).path("deleted").asBoolean()).isTrue();
        assertThat(root.resolve(dir).resolve("full")).doesNotExist();
    }

    @Test
    void copiedFileBecomesItemAndDeletedFileLeavesIt() throws Exception {
        String file = path("copied.wav");
        // The file is written outside the library first, so it enters the watched folder as a
        // copy.
        Path source = Files.write(Files.createTempFile("library", ".wav"), "RIFF copied".getBytes());
        Files.copy(source, root.resolve(file));
        Files.delete(source);
        int itemId = waitForItem(file, root.resolve(file));
        assertThat(data(call(get(lib("/items")).param("path", dir), 200)).toString()).contains("\"id\":" + itemId);

        Files.delete(root.resolve(file));
        // Polls up to 40 × 500 ms = 20 s, until the row stops having result_type 0.
        for (int i = 0; i < 40 && healthy(itemId); i++) {
            Thread.sleep(500);
        }
        // The seeded libraries keep the item and mark it PATH_NOT_FOUND; with syncdel it goes.
        boolean syncdel = jdbc.queryForObject("select syncdel from aam_library where id = ?", Boolean.class, musicId);
        List<Map<String, Object>> rows = jdbc.queryForList("select result_type, result_id from aam_library_item where id = ?", itemId);
        if (syncdel) {
            assertThat(rows).isEmpty();
        } else {
            // Map equality needs the columns to come back as Integer values 2 and 1.
            assertThat(rows).containsExactly(Map.of("result_type", 2, "result_id", 1));
        }
        // Either way, the folder's item listing no longer shows the file.
        assertThat(paths(data(call(get(lib("/items")).param("path", dir), 200)))).isEmpty();
    }

    @Test
    void renamedFolderKeepsNestedItemsInPlace() throws Exception {
        String file = path("pack2" + File.separator + "inner" + File.separator + "p3.wav");
        Files.createDirectories(root.resolve(path("pack2")).resolve("inner"));
        Files.write(root.resolve(file), "RIFF nested".getBytes());
        int itemId = waitForItem(file, root.resolve(file));

        // Renaming the parent folder must update the nested item's path, which is two levels down.
        Files.move(root.resolve(path("pack2")), root.resolve(path("pack3")));
        String moved = path("pack3" + File.separator + "inner" + File.separator + "p3.wav");
        // Polls up to 40 × 250 ms = 10 s while the stored path is unchanged; queryForObject throws
        // if the row disappears.
        for (int i = 0; i < 40 && jdbc.queryForObject("select path from aam_library_item where id = ?", String.class,
                itemId).equals(file); i++) {
            Thread.sleep(250);
        }
        assertThat(jdbc.queryForObject("select path from aam_library_item where id = ?", String.class, itemId))
                .isEqualTo(moved);
    }

    @Test
    void refreshMarksItemsOfMissingFilesAndClearsReturnedOnes() throws Exception {
        String file = path("back.mp3");
        Files.write(root.resolve(file), new byte[] {1});
        int back = waitForItem(file, root.resolve(file));
        // back is marked as missing although its file exists. gone is a row inserted directly,
        // with no file behind it.
        jdbc.update("update aam_library_item set result_type = 2, result_id = 1 where id = ?", back);
        int gone = jdbc.queryForObject("insert into aam_library_item (libraryid, path) values (?, ?) returning id",
                Integer.class, musicId, path("gone.mp3"));

        // Called directly and synchronously, so the checks below need no polling.
        libraryService.refreshFiles();

        // The file exists again, so the refresh resets result_type to 0.
        assertThat(jdbc.queryForObject("select result_type from aam_library_item where id = ?", Integer.class, back)).isZero();
        boolean syncdel = jdbc.queryForObject("select syncdel from aam_library where id = ?", Boolean.class, musicId);
        // gone's row is deleted when syncdel is set; otherwise it stays with result_id 1.
        assertThat(jdbc.queryForList("select result_id from aam_library_item where id = ?", Integer.class, gone))
                .isEqualTo(syncdel ? List.of() : List.of(1));
    }

    @Test
    void pathsOutsideTheLibraryOrOfTheWrongKindAreRefused() throws Exception {
        // Paths that climb out of the root give 400 from files but 403 from search, so each
        // endpoint has its own code.
        call(get(lib("/files")).param("libPath", ".."), 400);
        call(get(lib("/files")).param("libPath", "../etc"), 400);
        call(post(lib("/search")).contentType(MediaType.APPLICATION_JSON).content("{\"libraryPath\":\"..\",\"maxDepth\":1}"), 403);
        call(get(lib("/files")).param("libPath", path("missing")), 404);
        call(get(lib("/downloadFile")).param("file", path("missing.mp3")), 404);
        call(get(LIBRARIES + "/" + Integer.MAX_VALUE + "/files").param("libPath", ""), 404);

        Files.write(root.resolve(path("plain.mp3")), new byte[] {1});
        // Creating a directory where a file already lies gives 409.
        call(post(lib("/createDirectory")).param("libPath", path("plain.mp3")), 409);
        // A text file is refused with 415, while audio types are accepted.
        call(multipart(lib("/uploadFiles")).file(new MockMultipartFile("files", "notes.txt", "text/plain", new byte[] {1}))
                .param("libPath", dir), 415);
        call(multipart(lib("/uploadFiles")).file(new MockMultipartFile("files", "a.wav", "audio/wav", new byte[] {1}))
                .param("libPath", path("missing")), 404);
    }

    /**
     * Polls until the watcher has made an item for the file and gives the first one's id; the file
     * is changed again now and then, should it have been written before its folder was watched.
     */
    private int waitForItem(String path, Path file) throws Exception {
        // Polls up to 60 × 500 ms = 30 s. min(id) picks the first row if the watcher made several.
        for (int i = 0; i < 60; i++) {
            Integer id = jdbc.queryForObject("select min(id) from aam_library_item where libraryid = ? and path = ?",
                    Integer.class, musicId, path);
            if (id != null) {
                return id;
            }
            // On rounds 9, 19, 29 and so on, one byte is appended so the watcher sees a fresh
            // change event.
            if (i % 10 == 9) {
                Files.write(file, new byte[] {0}, StandardOpenOption.APPEND);
            }
            Thread.sleep(500);
        }
        throw new AssertionError("No library item for " + path);
    }

    /**
     * True while the row exists with result_type 0; false once it is marked or deleted, which ends
     * the caller's poll.
     */
    private boolean healthy(int itemId) {
        return jdbc.queryForObject("select count(*) from aam_library_item where id = ? and result_type = 0",
                Integer.class, itemId) > 0;
    }

    /**
     * Through the server's port: MockMvc's response is not safe for the thread that writes the stream.
     */
    private List<JsonNode> batchDelete(boolean forced, String... paths) throws Exception {
        HttpHeaders headers = new HttpHeaders();
        // This request bypasses MockMvc, so the base class's token has to be set by hand.
        headers.set(HttpHeaders.AUTHORIZATION, bearer());
        headers.setContentType(MediaType.APPLICATION_JSON);
        // The relative URL is resolved by TestRestTemplate against the running server's port.
        String body = rest.postForObject(lib("/batchDelete"),
                new HttpEntity<>(Map.of("libPaths", List.of(paths), "forced", forced), headers), String.class);
        List<JsonNode> results = new ArrayList<>();
        // The body has one JSON object per line; blank lines are skipped.
        for (String line : body.split("\n")) {
            if (!line.isBlank()) {
                results.add(json.readTree(line));
            }
        }
        // There is one result per requested path, in the same order, which the callers index into.
        assertThat(results).hasSize(paths.length);
        return results;
    }

    private MockHttpServletRequestBuilder search(String pattern, boolean ignoreCase, int maxDepth) throws Exception {
        // Jackson builds the body, so the pattern and the booleans are encoded correctly.
        return post(lib("/search")).contentType(MediaType.APPLICATION_JSON).content(json.writeValueAsString(
                Map.of("libraryPath", dir, "pattern", pattern, "ignoreCase", ignoreCase, "maxDepth", maxDepth)));
    }

    private MockHttpServletRequestBuilder acquireIds(String... paths) throws Exception {
        // The body is a bare JSON array of relative paths.
        return post(lib("/items/acquireIds")).contentType(MediaType.APPLICATION_JSON).content(json.writeValueAsString(paths));
    }

    /**
     * Collects items[].path from a paged response; it is empty when there are no items.
     */
    private static List<String> paths(JsonNode page) {
        List<String> paths = new ArrayList<>();
        page.path("items").forEach(item -> paths.add(item.path("path").asText()));
        return paths;
    }

    /**
     * A path in the test's folder as the library gives it: relative to the root.
     */
    private String path(String name) {
        // For example, on Unix path("a.mp3") gives "t-<uuid>/a.mp3".
        return dir + File.separator + name;
    }

    private String lib(String suffix) {
        return LIBRARIES + "/" + musicId + suffix;
    }
}
