/*
 * Declares persistence for AamRtpSourcePt rows, which belong to an AamRtpSource through its id:
 * loading one row or all rows of a source, saving, and deleting one row or all rows of a source.
 */
package com.dortedex.aam.admin.orm.dao;

import com.dortedex.aam.admin.db.model.sub.AamRtpSourcePt;

import java.util.List;

public interface AamRtpSourcePtDao {

    /**
     * Throws NoRecordException for an unknown id.
     */
    AamRtpSourcePt loadAamRtpSourcePt(Integer id);

    List<AamRtpSourcePt> loadAamRtpSourcePts(Integer rtpSourceId);

    void saveAamRtpSourcePt(AamRtpSourcePt aamRtpSourcePt);

    void deleteAamRtpSourcePt(Integer id);

    void deleteAllByRtpSourceId(Integer rtpSourceId);
}
