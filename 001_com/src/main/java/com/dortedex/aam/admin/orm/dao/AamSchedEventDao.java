/*
 * Declares loading and saving the single event row kept for a scheduler, keyed by the scheduler
 * id.
 */
package com.dortedex.aam.admin.orm.dao;

import com.dortedex.aam.admin.db.model.sub.AamSchedEvent;

public interface AamSchedEventDao {

    /**
     * Returns null when the scheduler has no event row.
     */
    AamSchedEvent get(Integer id);

    /**
     * The id is the scheduler id and is set by the caller; the row is inserted or updated.
     */
    void save(AamSchedEvent aamSchedEvent);
}
