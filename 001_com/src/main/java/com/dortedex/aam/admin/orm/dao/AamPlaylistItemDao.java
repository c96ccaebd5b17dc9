/*
 * Playlist item access: a playlist's items or a single item, the playlists that use a library
 * file, and adding, saving or deleting single items.
 */
package com.dortedex.aam.admin.orm.dao;

import com.dortedex.aam.admin.db.model.sub.AamPlaylistItem;

import java.util.List;

public interface AamPlaylistItemDao {

    /**
     * Items ordered by sequence, each with its library item.
     */
    List<AamPlaylistItem> getPlaylistItems(Integer playlistId);

    /**
     * Throws NoRecordException for an unknown id.
     */
    AamPlaylistItem getItem(Integer id);

    List<Integer> getPlaylistIdsByFileId(Integer fileId);

    /**
     * Sets the playlist id on the given item, saves it and returns the same object.
     */
    AamPlaylistItem addItem(Integer playlistId, AamPlaylistItem aamPlaylistItem);

    void saveItem(AamPlaylistItem aamPlaylistItem);

    /**
     * Deleting an id that no longer exists does nothing.
     */
    void deleteItem(int id);

    void deleteItem(AamPlaylistItem aamPlaylistItem);
}
