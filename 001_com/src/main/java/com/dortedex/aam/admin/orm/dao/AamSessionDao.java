/*
 * Declares session lookups: all sessions, by one id or many, by property and device source, and
 * the zone ids a source maps to within a property.
 */
package com.dortedex.aam.admin.orm.dao;

import com.dortedex.aam.admin.db.model.sub.AamSession;

import java.util.Collection;
import java.util.List;

public interface AamSessionDao {

    List<AamSession> getAll();

    AamSession get(Integer id);

    List<AamSession> listByIds(Collection<Integer> ids);

    AamSession getByPropAndDevsrc(Integer propId, Integer devSourceId);

    List<Integer> getSessionsZones(Integer propId, Integer sourceId);
}
