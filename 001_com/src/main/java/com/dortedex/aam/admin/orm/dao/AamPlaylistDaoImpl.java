/*
 * Loads a playlist with its items and their library files through a shared three-level relation
 * aliased ap, api and ali. Writes build fresh relations: save joins items as a to-many with orphan
 * deletion, while saveShallow and delete have no joins.
 */
package com.dortedex.aam.admin.orm.dao;

import com.dortedex.aam.admin.db.model.sub.AamLibraryItem;
import com.dortedex.aam.admin.db.model.sub.AamPlaylist;
import com.dortedex.aam.admin.db.model.sub.AamPlaylistItem;

import cz.nn.nnmapper.DSConf;
import cz.nn.nnmapper.Relation;
import cz.nn.nnmapper.ToMany;
import cz.nn.nnmapper.ToOnePrim;

import java.util.Map;

import org.springframework.stereotype.Component;

@Component
public class AamPlaylistDaoImpl implements AamPlaylistDao {

    /**
     * The aliases "ap", "api" and "ali" are used by the SQL in getPlaylist.
     */
    private static final Relation<AamPlaylist> RELATION = new Relation<>(AamPlaylist.class)
            .withAlias("ap")
            .withJoins(new ToMany<>(AamPlaylistItem.class).withAlias("api")
                    .withJoins(new ToOnePrim<>(AamLibraryItem.class).withAlias("ali")));

    private final DSConf dsConf;

    public AamPlaylistDaoImpl(DSConf dsConf) {
        this.dsConf = dsConf;
    }

    @Override
    public AamPlaylist getPlaylist(Integer id) {
        // The left joins keep a playlist that has no items and items whose file row is gone;
        // ordering by sequence fixes the order of the loaded item list.
        return RELATION.selectOne(dsConf, "left join aam_playlist_item api on api.playlistid = ap.id "
                        + "left join aam_library_item ali on ali.id = api.fileid "
                        + "where ap.id = :id order by api.sequence",
                Map.of("id", id));
    }

    @Override
    public void save(AamPlaylist aamPlaylist) {
        // No aliases are set because no SQL is written here. Library items are not part of this
        // relation; only playlist items are joined.
        new Relation<>(AamPlaylist.class)
                .withNonInsertableNulls()
                .withJoins(new ToMany<>(AamPlaylistItem.class).withDeleteOrphan())
                .save(dsConf, aamPlaylist);
    }

    @Override
    public void saveShallow(AamPlaylist aamPlaylist) {
        new Relation<>(AamPlaylist.class).withNonInsertableNulls().save(dsConf, aamPlaylist);
    }

    @Override
    public void delete(Integer id) {
        new Relation<>(AamPlaylist.class).deleteOneById(dsConf, id);
    }
}
