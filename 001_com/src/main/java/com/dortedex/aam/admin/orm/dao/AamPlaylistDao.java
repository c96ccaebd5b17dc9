/*
 * Playlist storage at two depths: a deep load and save that include the playlist's items, and a
 * shallow save of the playlist row alone.
 */
package com.dortedex.aam.admin.orm.dao;

import com.dortedex.aam.admin.db.model.sub.AamPlaylist;

public interface AamPlaylistDao {

    /**
     * Loads the playlist with its items and their library items.
     */
    AamPlaylist getPlaylist(Integer id);

    /**
     * Saves the playlist with its items; stored items missing from a non-null item list are
     * deleted. A null item list leaves the stored items untouched.
     */
    void save(AamPlaylist aamPlaylist);

    /**
     * Saves only the playlist row, never its items.
     */
    void saveShallow(AamPlaylist aamPlaylist);

    /**
     * The playlist's items go with it (foreign key cascade).
     */
    void delete(Integer id);
}
