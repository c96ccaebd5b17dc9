/*
 * Loads and saves props, each owned by an object that is identified by an id and a type code. The
 * lookup by that pair comes in a form that throws and a form that returns an Optional.
 */
package com.dortedex.aam.admin.orm.dao;

import com.dortedex.aam.admin.db.model.sub.AamProp;

import java.util.Optional;

/**
 * Props of zones, sites and device sinks. Loaded props carry their prop categories.
 */
public interface AamPropDao {
    /**
     * Inserts a new prop (null columns take database defaults, the uuid among them) or updates a
     * stored one.
     */
    void saveAamProp(AamProp aamProp);

    /**
     * Throws NoRecordException when there is no such prop.
     */
    AamProp loadPropById(Integer propId);

    /**
     * The ZONE prop of the zone, null when there is none.
     */
    AamProp loadPropByZone(Integer zoneId);

    /**
     * Throws NoRecordException when there is no such prop.
     */
    AamProp loadByObjectIdAndObjectType(Integer objectId, Integer objectType);

    /**
     * The same lookup as loadByObjectIdAndObjectType, but a missing prop comes back as an empty
     * Optional.
     */
    Optional<AamProp> findByObjectIdAndObjectType(Integer objectId, Integer objectType);
}
