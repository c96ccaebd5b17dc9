/*
 * Covers three groups of calls: reading library records, working on a library's folder tree on
 * disk (list, search, load, store, create folder, delete) and managing item records (ids for
 * files, URL items, single items, refresh). In this service only acquireIds, createUrl and
 * refreshFiles make item rows, so a file listed from disk may carry no id. Errors reach the caller
 * as HTTP statuses such as 400, 403, 404, 409 and 500. deleteFilesDirs alone returns a Flux, so
 * its deletes run as the subscriber pulls results. refreshFiles alone declares IOException.
 */
package com.dortedex.aam.admin.service;

import com.dortedex.aam.admin.api.json.LibraryDeleteFileResultJson;
import com.dortedex.aam.admin.api.json.LibraryDeleteFilesJson;
import com.dortedex.aam.admin.api.json.LibraryItemJson;
import com.dortedex.aam.admin.api.json.LibraryJson;
import com.dortedex.aam.admin.api.json.LibrarySearchJson;
import com.dortedex.aam.admin.api.json.LibraryUrlItemJson;

import java.io.IOException;
import java.util.List;

import org.springframework.core.io.Resource;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.util.MultiValueMap;
import org.springframework.web.multipart.MultipartFile;

import reactor.core.publisher.Flux;

/**
 * Audio file libraries (aam_library): folders on this machine and their items (aam_library_item).
 * Paths are relative to the library's rootpath, with the separator of this machine; a path that
 * leads out of the root is refused with 403. Files reach the database through the folder watcher
 * (LibraryFSEventProcessor).
 */
public interface LibraryService {

    /**
     * Every library row as id, name and category, or an empty list when none are stored.
     */
    List<LibraryJson> listLibraries();

    /**
     * 404 when no library has the id; LibraryServiceImpl checks the id this way first in most
     * calls that take libId.
     */
    LibraryJson getLibrary(int libId);

    /**
     * Folders and supported files directly in the folder, whole (not paged), sorted by name as the
     * pageable asks; 404 when the path is no folder.
     */
    Page<LibraryItemJson> listFiles(int libId, String libPath, Pageable pageable);

    /**
     * Whether a supported file lies in the folder (to maxDepth levels); without a body the whole
     * library is searched.
     */
    Boolean hasFiles(int libId, LibrarySearchJson searchJson);

    /**
     * Supported files under the folder (to maxDepth levels) whose name holds the pattern, sorted
     * by path. The request parameters are not applied: the result is whole.
     */
    List<LibraryItemJson> searchFiles(int libId, LibrarySearchJson searchJson, MultiValueMap<String, String> requestParams);

    /**
     * 404 when the path is no file.
     */
    Resource loadFileAsResource(int libId, String file);

    /**
     * Writes the file into the folder, replacing a file of that name.
     */
    void storeFile(int libId, String libPath, MultipartFile file);

    /**
     * Creates the folder with its missing parents; 409 when a file has that path.
     */
    void createDirectory(int libId, String libPath);

    /**
     * One result per path, emitted on subscription. A folder that is not empty is deleted only
     * when forced.
     */
    Flux<LibraryDeleteFileResultJson> deleteFilesDirs(int libId, LibraryDeleteFilesJson filesToDelete);

    /**
     * Ids of the items of the files, making the missing items; paths that are no file are skipped.
     */
    List<Integer> acquireIds(int libId, List<String> filePaths);

    /**
     * 400 for a missing or malformed URL.
     */
    LibraryUrlItemJson createUrl(int libId, LibraryUrlItemJson urlJson);

    /**
     * 404 unless the item is a URL of the library.
     */
    void deleteUrl(int libId, Integer itemId);

    /**
     * 404 unless the item belongs to the library.
     */
    LibraryItemJson getItem(int libId, int itemId);

    /**
     * Brings aam_library_item in step with the library folders: adds the supported files that have
     * no item and, for items whose file is gone, deletes the item (library syncdel) or marks it
     * PATH_NOT_FOUND. A library whose root folder is missing is skipped.
     */
    void refreshFiles() throws IOException;
}
