/*
 * Declares saving and deleting zone binds, and listing them by parent zone or by child zone with a
 * physical parent.
 */
package com.dortedex.aam.admin.orm.dao;

import com.dortedex.aam.admin.db.model.sub.AamZoneBind;

import java.util.List;

/**
 * Zone binds: a child zone (childid) bound under a zone (zoneid).
 */
public interface AamZoneBindDao {
    void save(AamZoneBind aamZoneBind);

    void delete(Integer id);

    List<AamZoneBind> listByZoneId(Integer zoneId);

    /**
     * Binds whose child is the given zone and whose parent is a physical zone.
     */
    List<AamZoneBind> listPhysicalParent(Integer zoneId);
}
