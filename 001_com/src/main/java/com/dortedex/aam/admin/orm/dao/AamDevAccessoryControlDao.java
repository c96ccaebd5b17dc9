/*
 * Storage for accessory controls, each found through its accessory, through one of that
 * accessory's controls, or through the object it targets. Removal works on single rows or in bulk.
 */
package com.dortedex.aam.admin.orm.dao;

import com.dortedex.aam.admin.db.model.sub.AamDevAccessoryControl;

import java.util.List;
import java.util.Optional;

/**
 * Controls (buttons) of accessories and their targets.
 */
public interface AamDevAccessoryControlDao {
    void save(AamDevAccessoryControl aamDevAccessoryControl);

    void delete(Integer id);

    /**
     * Returns at most one control even when several rows share the accessory and control pair.
     */
    Optional<AamDevAccessoryControl> loadByAccessoryIdAndControlId(Integer accessoryId, Integer controlId);

    List<AamDevAccessoryControl> loadByAccessoryId(Integer accessoryId);

    void deleteByAccessoryId(Integer accessoryId);

    /**
     * PROP_SOURCE controls whose target links the source to the zone's prop.
     */
    List<AamDevAccessoryControl> loadByZoneAndSource(Integer zoneId, Integer sourceId);

    /**
     * targetType takes a control target type code, the same codes that loadByZoneAndSource
     * compares with targettype.
     */
    void deleteByTarget(Integer targetType, Integer targetId);

    List<AamDevAccessoryControl> loadByTarget(Integer targetType, Integer targetId);
}
