/*
 * Contract for loading, saving and deleting the time rows of a scheduler, all keyed by scheduler
 * id.
 */
package com.dortedex.aam.admin.orm.dao;

import com.dortedex.aam.admin.db.model.sub.DbItfSchedulerTimes;

import java.util.List;

public interface DbItfSchedulerTimesDao {

    List<DbItfSchedulerTimes> loadBySchedId(Integer schedulerId);

    void save(DbItfSchedulerTimes dbItfSchedulerTimes);

    void deleteBySchedulerId(Integer schedulerId);
}
