/*
 * Declares reading of sink counters for one sink or all sinks, resetting one or every sink with
 * the same reset request, and OpApiStats rows selected by zone or by sinks.
 */
package com.dortedex.aam.admin.orm.dao;

import com.dortedex.aam.admin.api.json.ResetSinkstatJson;
import com.dortedex.aam.admin.db.model.sub.AamDevSinkStat;

import java.util.List;

/**
 * Sink statistics written by the audio engine; the server reads them and resets counters.
 */
public interface SinkStatDao {
    void resetSinkstat(Integer sinkId, ResetSinkstatJson resetSinkstatJson);

    void resetAllSinkstats(ResetSinkstatJson resetSinkstatJson);

    AamDevSinkStat getSinkstat(Integer sinkId);

    List<AamDevSinkStat> getSinkstats();

    List<SinkStatDaoImpl.OpApiStats> getOpApiStats(int zoneId);

    /**
     * Same rows as the zone overload, but selected by an explicit list of sink ids.
     */
    List<SinkStatDaoImpl.OpApiStats> getOpApiStats(List<Integer> sinkIds);
}
