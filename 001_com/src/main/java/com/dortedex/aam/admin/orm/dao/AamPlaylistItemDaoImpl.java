/*
 * Stores playlist items with two shared relations: one joined to the library file (aliases api and
 * ali) for reads, and a bare one for deletes. The playlist ids that use a file are read with plain
 * JDBC, because the result is a list of ids rather than entities. addItem and saveItem both write
 * through a fresh relation that leaves null columns out of inserts.
 */
package com.dortedex.aam.admin.orm.dao;

import com.dortedex.aam.admin.db.model.sub.AamLibraryItem;
import com.dortedex.aam.admin.db.model.sub.AamPlaylistItem;

import cz.nn.nnmapper.DSConf;
import cz.nn.nnmapper.Relation;
import cz.nn.nnmapper.ToOnePrim;

import java.util.List;
import java.util.Map;

import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.stereotype.Component;

@Component
public class AamPlaylistItemDaoImpl implements AamPlaylistItemDao {

    /**
     * The aliases "api" and "ali" are used by the SQL in getPlaylistItems.
     */
    private static final Relation<AamPlaylistItem> RELATION_WITH_FILE = new Relation<>(AamPlaylistItem.class)
            .withAlias("api")
            .withJoins(new ToOnePrim<>(AamLibraryItem.class).withAlias("ali"));

    private static final Relation<AamPlaylistItem> RELATION = new Relation<>(AamPlaylistItem.class);

    private final DSConf dsConf;
    private final NamedParameterJdbcTemplate jdbc;

    public AamPlaylistItemDaoImpl(DSConf dsConf, NamedParameterJdbcTemplate jdbc) {
        this.dsConf = dsConf;
        this.jdbc = jdbc;
    }

    @Override
    public List<AamPlaylistItem> getPlaylistItems(Integer playlistId) {
        // Items with the same sequence fall back to id order, which keeps the result stable. The
        // left join keeps items whose file row is missing.
        return RELATION_WITH_FILE.selectMany(dsConf, "left join aam_library_item ali on ali.id = api.fileid "
                        + "where api.playlistid = :playlistId order by api.sequence, api.id",
                Map.of("playlistId", playlistId));
    }

    @Override
    public AamPlaylistItem getItem(Integer id) {
        return RELATION_WITH_FILE.loadOneById(dsConf, id);
    }

    @Override
    public List<Integer> getPlaylistIdsByFileId(Integer fileId) {
        // distinct turns a file listed several times in one playlist into a single id; a file used
        // nowhere gives an empty list.
        return jdbc.queryForList("select distinct playlistid from aam_playlist_item where fileid = :fileId",
                Map.of("fileId", fileId), Integer.class);
    }

    @Override
    public AamPlaylistItem addItem(Integer playlistId, AamPlaylistItem aamPlaylistItem) {
        // The given object is changed in place and returned, so the caller's reference carries the
        // playlist id and whatever the save writes back.
        aamPlaylistItem.setPlaylistid(playlistId);
        saveItem(aamPlaylistItem);
        return aamPlaylistItem;
    }

    @Override
    public void saveItem(AamPlaylistItem aamPlaylistItem) {
        new Relation<>(AamPlaylistItem.class).withNonInsertableNulls().save(dsConf, aamPlaylistItem);
    }

    @Override
    public void deleteItem(int id) {
        // Deleting by field never fails on a missing row: a deleted playlist has already taken its
        // items with it.
        RELATION.deleteManyByFields(dsConf, Map.of("id", id));
    }

    @Override
    public void deleteItem(AamPlaylistItem aamPlaylistItem) {
        // Needs a non-null id, because unboxing a null Integer into the int parameter throws
        // NullPointerException.
        deleteItem(aamPlaylistItem.getId());
    }
}
