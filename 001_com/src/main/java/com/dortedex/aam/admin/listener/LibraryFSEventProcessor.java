package com.dortedex.aam.admin.listener;

import com.dortedex.aam.admin.db.model.sub.AamLibrary;
import com.dortedex.aam.admin.db.model.sub.AamLibraryItem;
import com.dortedex.aam.admin.db.model.sub.AamPlaylistItem;
import com.dortedex.aam.admin.orm.dao.AamDevSourceDao;
import com.dortedex.aam.admin.orm.dao.AamLibraryDao;
import com.dortedex.aam.admin.orm.dao.AamLibraryItemDao;
import com.dortedex.aam.admin.orm.dao.AamPlaylistDao;
import com.dortedex.aam.admin.orm.dao.AamPlaylistItemDao;
import com.dortedex.aam.admin.service.LibraryService;
import com.dortedex.aam.admin.service.LibraryServiceImpl;

import cz.nn.netspeaker.common.gen.enums.AppEResultType;
import cz.nn.netspeaker.common.gen.enums.FsEResult;
import cz.nn.netspeaker.common.gen.enums.NetspkEAamSourceType;
import cz.nn.util.SpringEnv;

import java.io.File;
import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.MessageFormat;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import lombok.Getter;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.env.Environment;
import org.springframework.scheduling.annotation.Async;
import org.springframework.stereotype.Component;

/**
 * Class is responsible for processing event from its queue of the library files.
 */
@Component
@Slf4j
public class LibraryFSEventProcessor {

    private final AamLibraryDao aamLibraryDao;
    private final AamLibraryItemDao aamLibraryItemDao;
    private final LibraryService libraryService;
    private final AamDevSourceDao aamDevSourceDao;
    private final AamPlaylistItemDao aamPlaylistItemDao;
    private final AamPlaylistDao aamPlaylistDao;
    private final Environment environment;

    /**
     * Guards processQueue so only one loop runs per instance; cleared when the loop ends on
     * interrupt.
     */
    private final AtomicBoolean isRunning;
    /**
     * True while the initial refresh runs and while queued events remain; isReady reports its
     * negation.
     */
    private final AtomicBoolean processing;
    /**
     * Set by resetQueue and consumed by the loop at the top of its next iteration.
     */
    private final AtomicBoolean resetQueue;

    /**
     * When false, events are still taken from the queue but dropped unprocessed.
     */
    @Getter
    public static final AtomicBoolean enabled = new AtomicBoolean(true);

    @Autowired
    public LibraryFSEventProcessor(AamLibraryDao aamLibraryDao, AamLibraryItemDao aamLibraryItemDao, Environment environment, LibraryService libraryService,
                                   AamDevSourceDao aamDevSourceDao, AamPlaylistItemDao aamPlaylistItemDao, AamPlaylistDao aamPlaylistDao) {
        this.aamLibraryDao = aamLibraryDao;
        this.aamLibraryItemDao = aamLibraryItemDao;
        this.libraryService = libraryService;
        this.aamDevSourceDao = aamDevSourceDao;
        this.aamPlaylistItemDao = aamPlaylistItemDao;
        this.environment = environment;
        this.aamPlaylistDao = aamPlaylistDao;

        this.isRunning = new AtomicBoolean(false);
        this.processing = new AtomicBoolean(false);
        this.resetQueue = new AtomicBoolean(false);
    }

    /**
     * This method runs as a separate thread in an endless loop which guarantees the entry in the queue is processed at some point.
     */
    @Async
    public void processQueue(final BlockingQueue<Map.Entry<FSEventType, EventData>> eventQueue) {
        // A second call returns at once while the first loop is still running.
        if (this.isRunning.getAndSet(true)) {
            //the processor is already running
            return;
        }
        // Marks the processor busy during the initial full refresh so isReady stays false until it
        // finishes.
        this.processing.set(true);
        // A failed initial refresh is only logged; event processing starts regardless.
        try {
            libraryService.refreshFiles();
        } catch (Exception e) {
            log.error("Error when firstly refreshing FS", e);
        }
        this.processing.set(false);
        while (true) {
            if (resetQueue.getAndSet(false)) {
                eventQueue.clear();
                log.info("Library event queue cleared.");
            }
            try {
                // The two-minute timeout lets the loop wake up and honour a pending reset even
                // when no events arrive.
                Map.Entry<FSEventType, EventData> event = eventQueue.poll(2, TimeUnit.MINUTES);
                if(event != null && enabled.get()) {
                    this.processing.set(true);
                    log.debug(MessageFormat.format("Processing event {0} of file {1}", event.getKey(), event.getValue()));
                    EventData eventData = event.getValue();
                    switch (event.getKey()) {
                        case CREATE: {
                            createLibraryItem(eventData.path().get(0));
                            break;
                        }
                        case CREATE_DIR: {
                            createFilesInDir(eventData.path().get(0));
                            break;
                        }
                        case MODIFY: {
                            // The event is already taken by poll; the callback removes a further
                            // equal entry still waiting in the queue.
                            modifyLibraryItem(eventData, () -> eventQueue.remove(event));
                            break;
                        }
                        case DELETE: {
                            deleteFileFromDb(eventData);
                            break;
                        }
                        case DELETE_DIR: {
                            deleteAllInDirFromDb(eventData.path().get(0));
                            break;
                        }
                        case RENAME: {
                            renameLibraryItem(eventData);
                            break;
                        }
                        case RENAME_DIR: {
                            renameDir(eventData.path());
                            break;
                        }
                    }
                }
            } catch (InterruptedException e) {
                log.error("Ending library file system event processor thread...");
                this.isRunning.set(false);
                // Clears isRunning so a later call can start the loop again, and restores the
                // interrupt flag for the caller.
                Thread.currentThread().interrupt();
                return;
            } catch (IOException | RuntimeException e) {
                log.error("Exception occured during event processing!!", e);
            } finally {
                // Busy stays true while more events are queued, so isReady turns true only once
                // the queue drains.
                this.processing.set(!eventQueue.isEmpty());
            }
        }
    }

    /**
     * This method returns if the processor is currently processing events or not.
     * @return state of processing
     */
    public boolean isReady() {
        // False during the initial refresh and while queued events remain.
        return !processing.get();
    }

    /**
     * Resets the queue. It can be only accessed in test environment.
     */
    public void resetQueue() {
        // Outside the test environment the call does nothing. The queue is cleared on the next
        // loop pass, which can be up to two minutes later.
        if (SpringEnv.isTest(this.environment)) {
            resetQueue.set(true);
        }
    }

    /**
     * If item is a file and it is supported and readable in the filesystem so it is added to db.
     * @param path to the file
     */
    private void createLibraryItem(Path path) {
        // Files with an unsupported suffix, unreadable files and paths outside every library root
        // are ignored.
        if (isSupported(path) && Files.isReadable(path)) {
            AamLibrary lib = getLibraryEntry(path);
            if (lib != null) {
                final Integer libId = lib.getId();
                // Stored path is relative to the library root: root /lib (1 name) and file
                // /lib/a/b.mp3 (3 names) give subpath(1, 3) = a/b.mp3.
                final String itemPath = path.subpath(
                                Path.of(lib.getRootpath()).getNameCount(),
                                path.getNameCount())
                        .toString();
                final AamLibraryItem libItem = new AamLibraryItem();
                libItem.setLibraryid(libId);
                libItem.setPath(itemPath);
                saveLibraryItem(libItem);
            }
        }
    }

    /**
     * If item is a file and it is supported, readable and the file modification time is older or equal to the time of the queue entry, so it is modified.
     * @param eventData to get timestamp of the entry and to get path to the file
     * @param removeEvent removes the processed event from the queue
     * @throws IOException if it is not possible to resolve the timestamp of the file in the filesystem to check if it is old enough
     */
    private void modifyLibraryItem(final EventData eventData, final Runnable removeEvent) throws IOException {
        final Path path = eventData.path().get(0);
        //Ensuring that only latest event is processed during collapsing
        if (isSupported(path) && Files.isReadable(path) && eventData.timestamp() >=  Files.getLastModifiedTime(path).toMillis()) {
            AamLibrary lib = getLibraryEntry(path);
            if (lib != null) {
                final Integer libId = lib.getId();
                final String itemPath = path.subpath(
                                Path.of(lib.getRootpath()).getNameCount(),
                                path.getNameCount())
                        .toString();
                // Updates the existing row for this path, or inserts a new one when none exists.
                final AamLibraryItem libItem = aamLibraryItemDao.findFilesByLibIdAndPaths(libId, List.of(itemPath)).stream().findFirst().orElse(new AamLibraryItem());
                libItem.setLibraryid(libId);
                libItem.setPath(itemPath);
                saveLibraryItem(libItem);
            }
            // Runs even when no library matches, as long as the file passed the checks above.
            removeEvent.run();
        }
    }

    /**
     * If item is a file, so finds the relevant file in the db and renames it according to this sync action.
     * @param eventData to get path to the file
     */
    private void renameLibraryItem(final EventData eventData) {
        final Path oldPath = eventData.path().get(0);
        final Path newPath = eventData.path().get(1);
        AamLibrary lib = getLibraryEntry(oldPath);
        if (lib != null) {
            final Integer libId = lib.getId();
            final String oldItemPath = oldPath.subpath(
                            Path.of(lib.getRootpath()).getNameCount(),
                            oldPath.getNameCount())
                    .toString();
            final String newItemPath = newPath.subpath(
                            Path.of(lib.getRootpath()).getNameCount(),
                            newPath.getNameCount())
                    .toString();
            aamLibraryItemDao.findFilesByLibIdAndPaths(libId, List.of(oldItemPath)).stream().findFirst().ifPresent(libraryItem -> {
                libraryItem.setPath(newItemPath);
                saveLibraryItem(libraryItem);
                final List<Integer> playListIds = aamPlaylistItemDao.getPlaylistIdsByFileId(libraryItem.getId());
                playListIds.forEach(playListId -> aamDevSourceDao.findSourceByPropId(NetspkEAamSourceType.PLAYFILE, playListId)
                        .stream().findFirst().ifPresent(aamDevSource -> {
                            // The source name becomes the part after the last separator, e.g.
                            // music/a.mp3 gives a.mp3; a path without separators is used whole.
                            aamDevSource.setName(newItemPath.contains(File.separator) ? StringUtils.substringAfterLast(newItemPath, File.separator) : newItemPath);
                            aamDevSourceDao.updateAamDevSource(aamDevSource);
                        }));
            });
        }
    }

    /**
     * If item is a folder, so finds the files of the relevant folder in the db and renames them to stay in their position inside of the renamed folder.
     * @param paths list of paths from which the first one is the original folder and the second one is the resulted folder
     */
    private void renameDir(List<Path> paths) {
        final AamLibrary lib = getLibraryEntry(paths.get(0));
        if (lib != null) {
            final String dir = paths.get(0)
                    .subpath(Path.of(lib.getRootpath()).getNameCount(), paths.get(0).getNameCount())
                    .toString();
            final String renamedDir = paths.get(1)
                    .subpath(Path.of(lib.getRootpath()).getNameCount(), paths.get(1).getNameCount())
                    .toString();
            // Backslashes in the directory are doubled before being passed to the DAO lookup, e.g.
            // a\b becomes a\\b.
            final List<AamLibraryItem> libItems = aamLibraryItemDao.findFilesByLibIdAndDirectory(lib.getId(), StringUtils.replace(dir, "\\", "\\\\"));
            libItems.forEach(libItem -> {
                // The old directory prefix is replaced, e.g. renamedDir new and item old/sub/x.mp3
                // give new/sub/x.mp3.
                String newPath = renamedDir + libItem.getPath().substring(dir.length());
                libItem.setPath(newPath);
                saveLibraryItem(libItem);
            });
        }
    }

    /**
     * Every save resets the item's metadata and result fields, so the stored duration, album,
     * title and artist are always cleared by this processor.
     */
    private void saveLibraryItem(final AamLibraryItem libItem) {
        libItem.setUrl(false);
        libItem.setDuration(0);
        libItem.setAlbum(null);
        libItem.setTitle(null);
        libItem.setArtist(null);
        libItem.setResult_id(0);
        libItem.setResult_type(0);
        aamLibraryItemDao.save(libItem);
    }

    /**
     * Finds all the files in this folder and add them according to {@code createLibraryItem} method.
     * @param path to the folder
     * @throws IOException throws exception if the folder is not reachable
     */
    private void createFilesInDir(final Path path) throws IOException {
        // Lists only direct entries; subdirectories are not walked, and each entry goes through
        // the same suffix and readability checks.
        try (DirectoryStream<Path> stream = Files.newDirectoryStream(path)) {
            stream.forEach(this::createLibraryItem);
        }
    }

    /**
     * Checks if the file is present in the local filesystem. If not delete or update file status in the db depending of the sync settings.
     * @param eventData is used to resolve the path of the file
     */
    private void deleteFileFromDb(final EventData eventData) {
        final Path path = eventData.path().get(0);
        final AamLibrary lib = getLibraryEntry(path);
        if (lib != null) {
            final Integer libId = lib.getId();
            final String itemPath = path.subpath(
                            Path.of(lib.getRootpath()).getNameCount(),
                            path.getNameCount())
                    .toString();
            // The row is touched only if the file is really gone, so a file recreated before this
            // event is handled keeps its row.
            aamLibraryItemDao.findFilesByLibIdAndPaths(libId, List.of(itemPath)).stream()
                    .filter(libItem -> !Files.exists(path))
                    .findFirst()
                    .ifPresent(libItem -> deleteOrUpdateLibItem(libItem, lib.getSyncdel()));
        }
    }

    /**
     * Finds all the files which is inside this folder and deletes all them using the same way as for a file.
     * @param path to the folder
     */
    private void deleteAllInDirFromDb(final Path path) {
        final AamLibrary lib = getLibraryEntry(path);
        if (lib != null) {
            final Integer libId = lib.getId();
            final String dir = StringUtils.replace(
                            path.subpath(
                                            Path.of(lib.getRootpath()).getNameCount(),
                                            path.getNameCount())
                                    .toString(), "\\", "\\\\");
            final List<AamLibraryItem> libItems = aamLibraryItemDao.findFilesByLibIdAndDirectory(libId, dir);
            libItems.forEach(aamLibraryItem -> deleteOrUpdateLibItem(aamLibraryItem, lib.getSyncdel()));
        }
    }

    /**
     * Depending on the settings of the library it deletes the file in the db, or changes the status of the file in the db. Before that the playlists of the file are removed together with their device sources.
     * @param libItem to be deleted or updated
     * @param delete information from setting of the library. If true file is deleted and updated otherwise
     */
    private void deleteOrUpdateLibItem(final AamLibraryItem libItem, final boolean delete) {
        // Playlist sources are removed in both branches, so a file marked as not found no longer
        // backs a play-file source either.
        removeSinglefilePlaylist(libItem);
        if (delete) {
            aamLibraryItemDao.delete(libItem.getId());
        } else {
            // Instead of deleting, the row is kept and flagged with the filesystem path-not-found
            // result.
            libItem.setResultTypeEnum(AppEResultType.FS);
            libItem.setResult_id(FsEResult.PATH_NOT_FOUND.getCode());
            aamLibraryItemDao.save(libItem);
        }
    }

    /**
     * Finds the playlists containing this file which are used as play file sources and removes them together with their device sources.
     * @param libItem is used to identify the files and playlist
     */
    private void removeSinglefilePlaylist(final AamLibraryItem libItem) {
        final List<Integer> playListIds = aamPlaylistItemDao.getPlaylistIdsByFileId(libItem.getId());
        // Only the first play-file source of each playlist is handled.
        playListIds
                .forEach(playListId -> aamDevSourceDao.findSourceByPropId(NetspkEAamSourceType.PLAYFILE, playListId).stream().findFirst()
                        .ifPresent(aamDevSource -> {
                            aamPlaylistDao.delete(aamDevSource.getPropid());
                            final List<AamPlaylistItem> plstItems = aamPlaylistItemDao.getPlaylistItems(aamDevSource.getPropid());
                            if (plstItems != null && !plstItems.isEmpty()) {
                                plstItems.forEach(plstItem -> aamPlaylistItemDao.deleteItem(plstItem.getId()));
                            }
                            aamDevSourceDao.deleteAamDevSource(aamDevSource.getId());
                        })
                );
    }

    /**
     * Checks if the path has a supported suffix.
     * @param path to be checked
     * @return returns if the path has a supported suffix
     */
    private boolean isSupported(final Path path) {
        // A holder object is used because the lambda cannot assign a local variable.
        AtomicBoolean result = new AtomicBoolean(false);
        LibraryServiceImpl.SUPPORTED_SUFFIXES.forEach(suffix -> {
            // The suffix match is exact and case-sensitive.
            if (path.toString().endsWith(suffix)) {
                result.set(true);
            }
        });
        return result.get();
    }

    private AamLibrary getLibraryEntry(final Path path) {
        // Loads every library on each call and returns the first whose root is a prefix of the
        // path by whole name elements, or null when none matches.
        List<AamLibrary> aamLibraryList = aamLibraryDao.findAll();
        return aamLibraryList.stream()
                .filter(item -> path.startsWith(item.getRootpath()))
                .findFirst()
                .orElse(null);
    }
}
