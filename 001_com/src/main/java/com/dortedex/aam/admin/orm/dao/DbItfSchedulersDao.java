/*
 * Contract for scheduler rows: lookups by the prop source or prop set they play, singly or by list
 * and optionally narrowed to an event date, plus load, save, delete and a check for an active
 * event. The source and set lookups mirror each other because a scheduler points at one or the
 * other according to its type.
 */
package com.dortedex.aam.admin.orm.dao;

import com.dortedex.aam.admin.db.model.sub.DbItfSchedulers;

import java.time.LocalDateTime;
import java.util.List;

public interface DbItfSchedulersDao {

    List<DbItfSchedulers> loadByPropSourceId(int aamPropSourceId);

    List<DbItfSchedulers> loadByPropSetId(int aamPropSetId);

    List<DbItfSchedulers> loadByPropSetIds(List<Integer> aamPropSetIds);

    List<DbItfSchedulers> loadByPropSourceIds(List<Integer> aamPropSourceIds);

    List<DbItfSchedulers> loadByPropSourceIdsAndEventDate(List<Integer> aamPropSourceIds, LocalDateTime date);

    List<DbItfSchedulers> loadByPropSetIdsAndEventDate(List<Integer> aamPropSetIds, LocalDateTime date);

    void save(DbItfSchedulers dbItfSchedulers);

    /**
     * Throws NoRecordException for an unknown id.
     */
    DbItfSchedulers load(int schedulerId);

    void delete(Integer schedulerId);

    boolean hasActiveEvent(Integer schedulerid);

    void deleteByPropSourceId(Integer aamPropSourceId);
}
