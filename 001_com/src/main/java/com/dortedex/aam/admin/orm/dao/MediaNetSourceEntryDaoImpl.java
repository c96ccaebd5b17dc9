/*
 * Reads and deletes net source entries by source id through one shared relation aliased mnse.
 */
package com.dortedex.aam.admin.orm.dao;

import com.dortedex.aam.admin.db.model.sub.MediaNetSourceEntry;

import cz.nn.nnmapper.DSConf;
import cz.nn.nnmapper.Relation;

import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Component;

@Component
public class MediaNetSourceEntryDaoImpl implements MediaNetSourceEntryDao {

    /**
     * The alias "mnse" is used by the SQL in loadBySourceId.
     */
    private static final Relation<MediaNetSourceEntry> RELATION = new Relation<>(MediaNetSourceEntry.class).withAlias("mnse");

    private final DSConf dsConf;

    public MediaNetSourceEntryDaoImpl(DSConf dsConf) {
        this.dsConf = dsConf;
    }

    @Override
    public List<MediaNetSourceEntry> loadBySourceId(Integer sourceId) {
        // An unknown source gives no rows. Ordering by mnse.id is what puts the newest entry last.
        return RELATION.selectMany(dsConf, "where mnse.sourceid = :sourceId order by mnse.id", Map.of("sourceId", sourceId));
    }

    @Override
    public void deleteAllWithSourceId(Integer sourceId) {
        // Removes all entries of the source in one delete, keyed by the sourceid column.
        RELATION.deleteManyByFields(dsConf, Map.of("sourceid", sourceId));
    }
}
