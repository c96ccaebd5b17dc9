/*
 * Access to library files: one file or all of them, optionally with the owning library, and a
 * library's files chosen by exact paths or by a directory prefix.
 */
package com.dortedex.aam.admin.orm.dao;

import com.dortedex.aam.admin.db.model.sub.AamLibraryItem;

import java.util.List;

public interface AamLibraryItemDao {

    List<AamLibraryItem> getAll();

    /**
     * Returns null when no item has the id.
     */
    AamLibraryItem findById(Integer id);

    /**
     * Loads the item with its library; throws NoRecordException when no item has the id.
     */
    AamLibraryItem findItemWithLibraryById(Integer id);

    /**
     * An empty path list returns an empty list without a query; paths must match exactly.
     */
    List<AamLibraryItem> findFilesByLibIdAndPaths(Integer libraryId, List<String> paths);

    /**
     * Items whose path lies under the directory (separator backslash or /). Backslashes in the
     * directory must already be doubled, because it becomes part of a LIKE pattern.
     */
    List<AamLibraryItem> findFilesByLibIdAndDirectory(Integer libraryId, String directory);

    void save(AamLibraryItem aamLibraryItem);

    void delete(Integer id);
}
