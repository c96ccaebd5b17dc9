/*
 * Declares reading the engine-written sink statistics, for one sink or for all of them, and
 * resetting the counters that a ResetSinkstatJson selects.
 */
package com.dortedex.aam.admin.service;

import com.dortedex.aam.admin.api.json.ResetSinkstatJson;
import com.dortedex.aam.admin.api.json.SinkstatJson;

import java.util.List;

/**
 * Sink statistics as the engine writes them; the chosen counters can be reset to 0.
 */
public interface SinkstatService {

    /**
     * 404 when the sink has no statistics.
     */
    void resetSinkstat(Integer sinkId, ResetSinkstatJson resetSinkstatJson);

    /**
     * Applies one counter selection to every sink at once.
     */
    void resetAllSinkstats(ResetSinkstatJson resetSinkstatJson);

    /**
     * 404 when the sink has no statistics.
     */
    SinkstatJson getSinkstat(Integer sinkId);

    List<SinkstatJson> getSinkstats();
}
