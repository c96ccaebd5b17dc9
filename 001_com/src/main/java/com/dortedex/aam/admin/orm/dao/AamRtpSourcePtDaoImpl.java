/*
 * Implements AamRtpSourcePtDao on the Relation API. Reads and deletes share the static RELATION
 * aliased arsp, while each save builds a fresh relation configured with withNonInsertableNulls.
 * The rows of one source are tied together by the sourceid column, which is used both for listing
 * and for bulk deletion.
 */
package com.dortedex.aam.admin.orm.dao;

import com.dortedex.aam.admin.db.model.sub.AamRtpSourcePt;

import cz.nn.nnmapper.DSConf;
import cz.nn.nnmapper.Relation;

import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Component;

@Component
public class AamRtpSourcePtDaoImpl implements AamRtpSourcePtDao {

    /**
     * The alias "arsp" is used by the SQL in loadAamRtpSourcePts.
     */
    private static final Relation<AamRtpSourcePt> RELATION = new Relation<>(AamRtpSourcePt.class).withAlias("arsp");

    private final DSConf dsConf;

    public AamRtpSourcePtDaoImpl(DSConf dsConf) {
        this.dsConf = dsConf;
    }

    @Override
    public AamRtpSourcePt loadAamRtpSourcePt(Integer id) {
        return RELATION.loadOneById(dsConf, id);
    }

    @Override
    public List<AamRtpSourcePt> loadAamRtpSourcePts(Integer rtpSourceId) {
        return RELATION.selectMany(dsConf, "where arsp.sourceid = :sourceId order by arsp.id", Map.of("sourceId", rtpSourceId));
    }

    @Override
    public void saveAamRtpSourcePt(AamRtpSourcePt aamRtpSourcePt) {
        // The save runs on its own relation, so RELATION, which serves loads and deletes, stays
        // without withNonInsertableNulls.
        new Relation<>(AamRtpSourcePt.class).withNonInsertableNulls().save(dsConf, aamRtpSourcePt);
    }

    @Override
    public void deleteAamRtpSourcePt(Integer id) {
        RELATION.deleteOneById(dsConf, id);
    }

    @Override
    public void deleteAllByRtpSourceId(Integer rtpSourceId) {
        // Removes every row whose sourceid equals rtpSourceId, the same column that
        // loadAamRtpSourcePts filters on. A null id fails in Map.of with NullPointerException.
        RELATION.deleteManyByFields(dsConf, Map.of("sourceid", rtpSourceId));
    }
}
