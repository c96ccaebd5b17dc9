/*
 * Serves library folders straight from disk and keeps aam_library_item rows keyed by each file's
 * path relative to the root. Most public calls first load the library (404), then map the client's
 * path through resolve, which keeps it under the normalized root (403), or through folder, which
 * also requires a directory (404). toItems turns disk results into items: it looks up stored rows
 * for the files in batches and adds their ids, metadata and playlist ids. Errors are thrown as
 * AxisErrorException built by error, while the batch delete writes message text into each result
 * instead. New rows come only from saveNewItem.
 */
package com.dortedex.aam.admin.service;

import static cz.nn.common.spring.web.error.ExceptionCodesUtils.prepareAxisErrorResponse;

import com.dortedex.aam.admin.api.json.LibraryDeleteFileResultJson;
import com.dortedex.aam.admin.api.json.LibraryDeleteFilesJson;
import com.dortedex.aam.admin.api.json.LibraryItemJson;
import com.dortedex.aam.admin.api.json.LibraryJson;
import com.dortedex.aam.admin.api.json.LibrarySearchJson;
import com.dortedex.aam.admin.api.json.LibraryUrlItemJson;
import com.dortedex.aam.admin.db.model.sub.AamLibrary;
import com.dortedex.aam.admin.db.model.sub.AamLibraryItem;
import com.dortedex.aam.admin.error.LibraryExceptionCodes;
import com.dortedex.aam.admin.orm.dao.AamLibraryDao;
import com.dortedex.aam.admin.orm.dao.AamLibraryItemDao;
import com.dortedex.aam.admin.orm.dao.AamPlaylistItemDao;
import com.google.common.collect.Lists;

import cz.nn.common.spring.web.error.AxisErrorException;
import cz.nn.common.spring.web.error.AxisErrorResponse;
import cz.nn.netspeaker.common.gen.enums.AppEResultType;
import cz.nn.netspeaker.common.gen.enums.FsEResult;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.springframework.core.io.FileSystemResource;
import org.springframework.core.io.Resource;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageImpl;
import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Service;
import org.springframework.util.FileSystemUtils;
import org.springframework.util.MultiValueMap;
import org.springframework.web.multipart.MultipartFile;

import reactor.core.publisher.Flux;

/**
 * Keeps no state of its own beyond the three DAOs, so every call sees the folders as they are at
 * that moment.
 */
@Slf4j
@Service
public class LibraryServiceImpl implements LibraryService {

    /**
     * Endings of the audio files a library holds, compared case-sensitively like the upload
     * validator's list.
     */
    public static final List<String> SUPPORTED_SUFFIXES = List.of(".mp3", ".mp4", ".mpeg", ".aac", ".wma", ".ogg", ".flac", ".wav");

    /**
     * Search depth when hasFiles gets no body: the upper bound of LibrarySearchJson.maxDepth.
     */
    private static final int MAX_SEARCH_DEPTH = 10;

    private final AamLibraryDao aamLibraryDao;
    private final AamLibraryItemDao aamLibraryItemDao;
    /**
     * Used only to fill contentPlaylistIds when a stored item is turned into JSON.
     */
    private final AamPlaylistItemDao aamPlaylistItemDao;

    public LibraryServiceImpl(AamLibraryDao aamLibraryDao, AamLibraryItemDao aamLibraryItemDao,
                              AamPlaylistItemDao aamPlaylistItemDao) {
        this.aamLibraryDao = aamLibraryDao;
        this.aamLibraryItemDao = aamLibraryItemDao;
        this.aamPlaylistItemDao = aamPlaylistItemDao;
    }

    @Override
    public List<LibraryJson> listLibraries() {
        // Maps through the static toJson(AamLibrary), which copies only id, name and category, so
        // the root path is never sent out.
        return aamLibraryDao.findAll().stream().map(LibraryServiceImpl::toJson).toList();
    }

    @Override
    public LibraryJson getLibrary(int libId) {
        return toJson(library(libId));
    }

    @Override
    public Page<LibraryItemJson> listFiles(int libId, String libPath, Pageable pageable) {
        AamLibrary library = library(libId);
        // folder gives 404 both for a missing path and for a path that is a file.
        Path dir = folder(library, libPath);
        List<Path> entries;
        // Files.list reads one level only, and the try closes the directory handle even when
        // filtering fails.
        try (Stream<Path> list = Files.list(dir)) {
            // Every subfolder is kept, but a file is kept only with a supported ending: song.mp3
            // stays and cover.jpg is dropped.
            entries = list.filter(path -> Files.isDirectory(path) || isSupported(path)).toList();
        } catch (IOException e) {
            throw error(LibraryExceptionCodes.AXIS_AAM_COULD_NOT_PROCESS_WITH_STATUS, HttpStatus.INTERNAL_SERVER_ERROR,
                    libPath, e.getMessage());
        }
        // Case-insensitive, so b.mp3 sorts between A.mp3 and C.mp3.
        Comparator<Path> byName = Comparator.comparing(path -> path.getFileName().toString(), String.CASE_INSENSITIVE_ORDER);
        // Only an order on the property name is read. Other sort properties and the page number
        // and size are ignored, and no order means ascending.
        Sort.Order order = pageable.getSort().getOrderFor("name");
        // A request sorted by name descending gets the reversed comparator, so C.mp3 comes before
        // b.mp3.
        List<Path> sorted = entries.stream().sorted(order != null && order.isDescending() ? byName.reversed() : byName).toList();
        // A PageImpl built from the list alone is one page holding every entry, with its total
        // equal to the list size.
        return new PageImpl<>(toItems(library, sorted));
    }

    @Override
    public Boolean hasFiles(int libId, LibrarySearchJson searchJson) {
        // findAny stops the lazy walk at the first match, so a large library need not be walked in
        // full, and the try closes the stream.
        try (Stream<Path> files = findFiles(library(libId), searchJson)) {
            return files.findAny().isPresent();
        }
    }

    @Override
    public List<LibraryItemJson> searchFiles(int libId, LibrarySearchJson searchJson, MultiValueMap<String, String> requestParams) {
        AamLibrary library = library(libId);
        List<Path> found;
        try (Stream<Path> files = findFiles(library, searchJson)) {
            // Path's natural order compares whole paths and depends on the platform, unlike the
            // case-insensitive name order of listFiles. Sorting also holds every match in memory.
            found = files.sorted().toList();
        }
        return toItems(library, found);
    }

    @Override
    public Resource loadFileAsResource(int libId, String file) {
        // Uses resolve rather than folder: any path under the root is accepted here, and the next
        // check decides.
        Path path = resolve(library(libId), file);
        // A missing path or a folder gives 404.
        if (!Files.isRegularFile(path)) {
            throw error(LibraryExceptionCodes.AXIS_AAM_FILE_NOTFOUND, HttpStatus.NOT_FOUND, file);
        }
        return new FileSystemResource(path);
    }

    @Override
    public void storeFile(int libId, String libPath, MultipartFile file) {
        // The target folder must already exist; storeFile never creates it and gives 404
        // otherwise.
        Path dir = folder(library(libId), libPath);
        String name = file.getOriginalFilename();
        // A missing or blank client file name gives 400 before anything is written.
        if (StringUtils.isBlank(name)) {
            throw error(LibraryExceptionCodes.AXIS_AAM_COULD_NOT_STORE, HttpStatus.BAD_REQUEST, name);
        }
        // Only the last name segment is kept, so sub/a.mp3 is stored as a.mp3 directly in the
        // folder. A name of "." normalizes to the folder itself, whose parent is not the folder,
        // so it is refused as well.
        Path target = dir.resolve(Path.of(name).getFileName()).normalize();
        // A name such as ".." would leave the folder.
        if (!dir.equals(target.getParent())) {
            throw error(LibraryExceptionCodes.AXIS_AAM_INVALID_PATH_SEQUENCE, HttpStatus.BAD_REQUEST, name);
        }
        try (InputStream in = file.getInputStream()) {
            // REPLACE_EXISTING overwrites a file of the same name, and the try closes the input
            // stream whether or not the copy succeeds.
            Files.copy(in, target, StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            throw error(LibraryExceptionCodes.AXIS_AAM_COULD_NOT_STORE_WITH_REASON, HttpStatus.INTERNAL_SERVER_ERROR,
                    name, e.getMessage());
        }
    }

    @Override
    public void createDirectory(int libId, String libPath) {
        // Uses resolve, not folder, because the folder usually does not exist yet.
        Path dir = resolve(library(libId), libPath);
        // An existing folder passes and createDirectories accepts it, so repeating the call
        // succeeds; only an existing non-folder gives 409.
        if (Files.exists(dir) && !Files.isDirectory(dir)) {
            throw error(LibraryExceptionCodes.AXIS_AAM_PATH_NOT_DIR, HttpStatus.CONFLICT, libPath);
        }
        try {
            // Makes every missing level, so a/b/c creates a, b and c when none of them exists. A
            // file part-way along the path makes the call fail with 500.
            Files.createDirectories(dir);
        } catch (IOException e) {
            throw error(LibraryExceptionCodes.AXIS_AAM_COULD_NOT_PROCESS_WITH_STATUS, HttpStatus.INTERNAL_SERVER_ERROR,
                    libPath, e.getMessage());
        }
    }

    @Override
    public Flux<LibraryDeleteFileResultJson> deleteFilesDirs(int libId, LibraryDeleteFilesJson filesToDelete) {
        // Loaded eagerly, so an unknown library fails when the method is called, not when the Flux
        // is subscribed.
        AamLibrary library = library(libId);
        // With no path list the Flux is empty.
        List<String> libPaths = filesToDelete.getLibPaths() == null ? List.of() : filesToDelete.getLibPaths();
        // map is lazy: each path is deleted only as the subscriber requests it. A second
        // subscription runs the deletes again and reports the paths that are now gone as not
        // found.
        return Flux.fromIterable(libPaths).map(libPath -> deleteFileDir(library, libPath, filesToDelete.isForced()));
    }

    @Override
    public List<Integer> acquireIds(int libId, List<String> filePaths) {
        AamLibrary library = library(libId);
        List<Integer> ids = new ArrayList<>();
        for (String filePath : filePaths) {
            // A path outside the root throws 403 and ends the whole call; only paths that are not
            // regular files are skipped.
            Path path = resolve(library, filePath);
            // Missing paths and folders add no id, so the result can be shorter than the input and
            // its positions need not match the input's.
            if (Files.isRegularFile(path)) {
                // Lookups use the root-relative path, so /a/b.mp3 and a/b.mp3 find the same item.
                String relative = relative(library, path);
                // URL items whose text equals the path are passed over. When no file item matches,
                // a new one is saved with default values.
                AamLibraryItem item = aamLibraryItemDao.findFilesByLibIdAndPaths(libId, List.of(relative)).stream()
                        .filter(found -> !found.isUrl())
                        .findFirst()
                        .orElseGet(() -> saveNewItem(libId, relative, false));
                ids.add(item.getId());
            }
        }
        return ids;
    }

    @Override
    public LibraryUrlItemJson createUrl(int libId, LibraryUrlItemJson urlJson) {
        // Called only for its 404 when the library does not exist.
        library(libId);
        // isUrl requires both a scheme and a host.
        if (!isUrl(urlJson.getUrl())) {
            // The error names the library id, not the rejected URL.
            throw error(LibraryExceptionCodes.AXIS_AAM_BAD_URL, HttpStatus.BAD_REQUEST, libId);
        }
        // The URL is stored as the item's path with the url flag set.
        AamLibraryItem item = saveNewItem(libId, urlJson.getUrl(), true);
        LibraryUrlItemJson result = new LibraryUrlItemJson();
        result.setLibItemId(item.getId());
        result.setUrl(item.getPath());
        return result;
    }

    @Override
    public void deleteUrl(int libId, Integer itemId) {
        // A null id goes straight to the 404 without a lookup.
        AamLibraryItem item = itemId == null ? null : aamLibraryItemDao.findById(itemId);
        // A file item and an item of another library give the same 404, so this call removes only
        // URL items of the named library.
        if (item == null || !item.isUrl() || !Integer.valueOf(libId).equals(item.getLibraryid())) {
            throw error(LibraryExceptionCodes.AXIS_AAM_URL_NOT_FOUND_IN_LIBRARY, HttpStatus.NOT_FOUND, itemId, libId);
        }
        aamLibraryItemDao.delete(itemId);
    }

    @Override
    public LibraryItemJson getItem(int libId, int itemId) {
        // The library itself is not loaded, so an unknown library also shows up as this item 404.
        AamLibraryItem item = aamLibraryItemDao.findById(itemId);
        if (item == null || !Integer.valueOf(libId).equals(item.getLibraryid())) {
            throw error(LibraryExceptionCodes.AXIS_AAM_FILE_NOT_FOUND_ID, HttpStatus.NOT_FOUND, itemId);
        }
        return toJson(item);
    }

    @Override
    public void refreshFiles() throws IOException {
        // All items are loaded once. URLs and rows that lack a library or a path are dropped
        // before the rest are grouped by library id.
        Map<Integer, List<AamLibraryItem>> itemsByLibrary = aamLibraryItemDao.getAll().stream()
                .filter(item -> !item.isUrl() && item.getLibraryid() != null && item.getPath() != null)
                .collect(Collectors.groupingBy(AamLibraryItem::getLibraryid));
        for (AamLibrary library : aamLibraryDao.findAll()) {
            Path root = root(library);
            // A missing root is logged and skipped, and that library's items are left as they are.
            if (!Files.isDirectory(root)) {
                log.warn("Library folder {} does not exist", root);
                continue;
            }
            // Starts with the stored paths so that the walk below adds only files that have no
            // item yet.
            Set<String> known = new HashSet<>();
            for (AamLibraryItem item : itemsByLibrary.getOrDefault(library.getId(), List.of())) {
                known.add(item.getPath());
                // An item counts as marked when its result is FS with PATH_NOT_FOUND.
                boolean markedMissing = Objects.equals(item.getResult_type(), AppEResultType.FS.getCode())
                        && Objects.equals(item.getResult_id(), FsEResult.PATH_NOT_FOUND.getCode());
                // A file that has come back clears the mark to GENERAL and 0, and the save happens
                // only when the mark was set.
                if (Files.isRegularFile(root.resolve(item.getPath()))) {
                    if (markedMissing) {
                        item.setResultTypeEnum(AppEResultType.GENERAL);
                        item.setResult_id(0);
                        aamLibraryItemDao.save(item);
                    }
                } else if (Boolean.TRUE.equals(library.getSyncdel())) {
                    aamLibraryItemDao.delete(item.getId());
                } else if (!markedMissing) {
                    item.setResultTypeEnum(AppEResultType.FS);
                    item.setResult_id(FsEResult.PATH_NOT_FOUND.getCode());
                    aamLibraryItemDao.save(item);
                }
            }
            // Files.walk has no depth limit here, unlike findFiles. An error while walking ends
            // the whole refresh, so later libraries are not visited.
            try (Stream<Path> files = Files.walk(root)) {
                files.filter(Files::isRegularFile)
                        .filter(LibraryServiceImpl::isSupported)
                        .map(path -> relative(library, path))
                        .filter(known::add)
                        .forEach(path -> saveNewItem(library.getId(), path, false));
            }
        }
    }

    /**
     * The result of one path of a batch delete; failures are reported in the result, not thrown.
     */
    private LibraryDeleteFileResultJson deleteFileDir(AamLibrary library, String libPath, boolean forced) {
        try {
            // A path outside the root throws inside the try, and the AxisErrorException handler
            // below reports it.
            Path path = resolve(library, libPath);
            // The root itself, reached for example through an empty path or "/", is never deleted,
            // even when forced.
            if (path.equals(root(library))) {
                return new LibraryDeleteFileResultJson(libPath, false,
                        message(LibraryExceptionCodes.AXIS_AAM_ACCESS_FORBIDDEN, libPath, library.getId()));
            }
            // With NOFOLLOW_LINKS, a link whose target is gone still counts as present, so the
            // link itself can be deleted.
            if (!Files.exists(path, LinkOption.NOFOLLOW_LINKS)) {
                return new LibraryDeleteFileResultJson(libPath, false, message(LibraryExceptionCodes.AXIS_AAM_FILE_NOTFOUND, libPath));
            }
            // Links are not followed, so a link to a folder is removed as a link instead of its
            // target being emptied.
            if (forced && Files.isDirectory(path, LinkOption.NOFOLLOW_LINKS)) {
                // A forced delete removes the folder together with everything under it.
                FileSystemUtils.deleteRecursively(path);
            } else {
                // A folder that is not empty throws DirectoryNotEmptyException.
                Files.delete(path);
            }
            return new LibraryDeleteFileResultJson(libPath, true, null);
        } catch (AxisErrorException e) {
            // Carries the message of the 403 raised by resolve.
            return new LibraryDeleteFileResultJson(libPath, false, e.getMessage());
        } catch (IOException e) {
            // Only the exception's class name is reported, for example DirectoryNotEmptyException
            // for an unforced folder that has content.
            return new LibraryDeleteFileResultJson(libPath, false,
                    message(LibraryExceptionCodes.AXIS_AAM_COULD_NOT_PROCESS_WITH_STATUS, libPath, e.getClass().getSimpleName()));
        }
    }

    /**
     * Supported files below the search folder (the library root when there is no body or no
     * libraryPath) whose file name holds the pattern. The caller closes the stream.
     */
    private Stream<Path> findFiles(AamLibrary library, LibrarySearchJson searchJson) {
        // Without a body the search uses the root, MAX_SEARCH_DEPTH and no pattern; a body without
        // libraryPath also searches from the root.
        String libPath = searchJson == null ? null : searchJson.getLibraryPath();
        Path dir = folder(library, libPath);
        // Files.walk counts the start folder as depth 0, so a depth of 1 covers only the files
        // directly in the folder.
        int maxDepth = searchJson == null ? MAX_SEARCH_DEPTH : searchJson.getMaxDepth();
        String pattern = searchJson == null ? null : searchJson.getPattern();
        boolean ignoreCase = searchJson != null && searchJson.isIgnoreCase();
        try {
            // The returned stream is lazy. Only an error opening the start folder is caught here
            // as 500; later read errors surface as UncheckedIOException while the caller consumes
            // the stream.
            return Files.walk(dir, maxDepth)
                    .filter(Files::isRegularFile)
                    .filter(LibraryServiceImpl::isSupported)
                    .filter(path -> pattern == null || (ignoreCase
                            ? StringUtils.containsIgnoreCase(path.getFileName().toString(), pattern)
                            : path.getFileName().toString().contains(pattern)));
        } catch (IOException e) {
            throw error(LibraryExceptionCodes.AXIS_AAM_COULD_NOT_PROCESS_WITH_STATUS, HttpStatus.INTERNAL_SERVER_ERROR,
                    libPath, e.getMessage());
        }
    }

    /**
     * Folders and files as items; a file with a stored item carries its id, metadata and
     * playlists.
     */
    private List<LibraryItemJson> toItems(AamLibrary library, List<Path> paths) {
        // Folders are left out of the lookup, because only file paths can have stored rows.
        List<String> filePaths = paths.stream().filter(path -> !Files.isDirectory(path)).map(path -> relative(library, path)).toList();
        // In parts, so that a large search stays within the bind parameter limit.
        Map<String, AamLibraryItem> stored = Lists.partition(filePaths, 1000).stream()
                .flatMap(part -> aamLibraryItemDao.findFilesByLibIdAndPaths(library.getId(), part).stream())
                .filter(item -> !item.isUrl())
                .collect(Collectors.toMap(AamLibraryItem::getPath, Function.identity(), (first, other) -> first));
        // stored holds the first file row per path and no URL rows, and the result keeps the order
        // of paths.
        return paths.stream().map(path -> {
            String relative = relative(library, path);
            // Folders never match a stored row; folderJson reports what they contain instead.
            if (Files.isDirectory(path)) {
                return folderJson(library.getId(), relative, path);
            }
            // Looked up by the same root-relative string that the rows store.
            AamLibraryItem item = stored.get(relative);
            if (item != null) {
                return toJson(item);
            }
            // A file with no row yet gets only its library id and path. Its id stays unset until
            // acquireIds or refreshFiles makes a row.
            LibraryItemJson json = new LibraryItemJson();
            json.setLibraryId(library.getId());
            json.setPath(relative);
            return json;
        }).toList();
    }

    /**
     * Flags come from one level of the folder: containsDir for any subfolder and containsFiles for
     * any supported file. The loop reads every entry rather than stopping once both flags are set.
     */
    private static LibraryItemJson folderJson(Integer libId, String relative, Path dir) {
        LibraryItemJson json = new LibraryItemJson();
        json.setLibraryId(libId);
        json.setFolder(true);
        json.setPath(relative);
        try (Stream<Path> list = Files.list(dir)) {
            list.forEach(path -> {
                if (Files.isDirectory(path)) {
                    json.setContainsDir(true);
                } else if (isSupported(path)) {
                    json.setContainsFiles(true);
                }
            });
        } catch (IOException e) {
            // An unreadable folder is logged and still returned, with both flags unset.
            log.warn("Could not list folder {}", dir, e);
        }
        return json;
    }

    private LibraryItemJson toJson(AamLibraryItem item) {
        LibraryItemJson json = new LibraryItemJson();
        json.setId(item.getId());
        json.setLibraryId(item.getLibraryid());
        json.setUrl(item.isUrl());
        json.setPath(item.getPath());
        // Stored in milliseconds, shown in seconds.
        json.setDuration(item.getDuration() == null ? null : item.getDuration() * 0.001);
        json.setArtist(item.getArtist());
        json.setTitle(item.getTitle());
        json.setAlbum(item.getAlbum());
        // Makes one DAO call per item, so a listing with many stored files makes as many calls.
        json.setContentPlaylistIds(aamPlaylistItemDao.getPlaylistIdsByFileId(item.getId()));
        return json;
    }

    private static LibraryJson toJson(AamLibrary library) {
        LibraryJson json = new LibraryJson();
        json.setId(library.getId());
        json.setName(library.getName());
        json.setCategory(library.getCategoryEnum());
        return json;
    }

    /**
     * The defaults are duration 0 and result GENERAL with id 0, which is the unmarked state that
     * refreshFiles also restores. Callers read getId from the returned object, so they rely on
     * save filling the id into it.
     */
    private AamLibraryItem saveNewItem(Integer libId, String path, boolean url) {
        AamLibraryItem item = new AamLibraryItem();
        item.setLibraryid(libId);
        item.setPath(path);
        item.setUrl(url);
        item.setDuration(0);
        item.setResultTypeEnum(AppEResultType.GENERAL);
        item.setResult_id(0);
        aamLibraryItemDao.save(item);
        return item;
    }

    private AamLibrary library(int libId) {
        return aamLibraryDao.findById(libId).orElseThrow(() -> new AxisErrorException(
                new AxisErrorResponse("Library with ID = [" + libId + "] does not exist", HttpStatus.NOT_FOUND)));
    }

    /**
     * An existing folder of the library; 404 otherwise.
     */
    private static Path folder(AamLibrary library, String libPath) {
        // resolve runs first, so a path outside the root gives 403 before the folder test.
        Path dir = resolve(library, libPath);
        if (!Files.isDirectory(dir)) {
            throw error(LibraryExceptionCodes.AXIS_AAM_NOTFOUND_LIBRARYFOLDER, HttpStatus.NOT_FOUND, libPath, library.getId());
        }
        return dir;
    }

    /**
     * The path within the library root; a path that leads out of the root gives 403. Leading
     * separators are dropped, so "/a" and "a" are the same folder; null or "" is the root.
     */
    private static Path resolve(AamLibrary library, String libPath) {
        Path root = root(library);
        // Leading slashes and backslashes are stripped because Path.resolve returns an absolute
        // argument unchanged, which would drop the root. normalize then folds "..", so /../x
        // becomes a sibling of the root and fails the check below.
        Path path = root.resolve(StringUtils.stripStart(StringUtils.defaultString(libPath), "/\\")).normalize();
        // startsWith compares whole name elements, so a root of /lib does not accept /library2.
        if (!path.startsWith(root)) {
            throw error(LibraryExceptionCodes.AXIS_AAM_ACCESS_FORBIDDEN, HttpStatus.FORBIDDEN, libPath, library.getId());
        }
        return path;
    }

    private static Path root(AamLibrary library) {
        // Normalized so that the startsWith check and the root comparison in deleteFileDir compare
        // paths of the same shape.
        return Path.of(library.getRootpath()).normalize();
    }

    /**
     * The path as items store it: relative to the root, with this machine's separator.
     */
    private static String relative(AamLibrary library, Path path) {
        // For example, root /lib and /lib/a/b.mp3 give a/b.mp3, or a\b.mp3 on Windows.
        return root(library).relativize(path).toString();
    }

    private static boolean isSupported(Path path) {
        String name = path.getFileName().toString();
        // endsWith tests the whole name, so x.mp3.part is not supported.
        return SUPPORTED_SUFFIXES.stream().anyMatch(name::endsWith);
    }

    private static boolean isUrl(String url) {
        if (StringUtils.isBlank(url)) {
            return false;
        }
        try {
            URI uri = new URI(url);
            return uri.getScheme() != null && uri.getHost() != null;
        } catch (URISyntaxException e) {
            return false;
        }
    }

    private static AxisErrorException error(LibraryExceptionCodes code, HttpStatus status, Object... args) {
        // Passes the status as its number together with the code and the message arguments.
        return new AxisErrorException(prepareAxisErrorResponse(code, status.value(), args));
    }

    private static String message(LibraryExceptionCodes code, Object... args) {
        // Each argument goes through String.valueOf first, so a null prints as null and
        // MessageFormat does not group the digits of numbers.
        return MessageFormat.format(code.getMessage(), Arrays.stream(args).map(String::valueOf).toArray());
    }
}
