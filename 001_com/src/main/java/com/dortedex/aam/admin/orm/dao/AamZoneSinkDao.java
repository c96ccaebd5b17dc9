/*
 * Declares the operations on zone-to-sink assignments: saving one, deleting by id, and listing all
 * of them or those of one sink or one zone.
 */
package com.dortedex.aam.admin.orm.dao;

import com.dortedex.aam.admin.db.model.sub.AamZoneSink;

import java.util.List;

/**
 * Sinks assigned to zones.
 */
public interface AamZoneSinkDao {
    void save(AamZoneSink aamZoneSink);

    void delete(Integer id);

    List<AamZoneSink> listAll();

    List<AamZoneSink> listBySinkId(Integer sinkId);

    List<AamZoneSink> listByZoneId(Integer zoneId);
}
