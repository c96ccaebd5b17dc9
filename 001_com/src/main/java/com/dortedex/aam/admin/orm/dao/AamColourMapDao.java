/*
 * Reads, saves and deletes colour maps, either for a scheduler or for a calendar entry.
 */
package com.dortedex.aam.admin.orm.dao;

import com.dortedex.aam.admin.db.model.sub.AamColourMap;

import java.util.Collection;
import java.util.List;
import java.util.Optional;

/**
 * Colour maps are loaded with their colour.
 */
public interface AamColourMapDao {

    /**
     * A missing map gives an empty Optional here, while the calendar lookup throws instead.
     */
    Optional<AamColourMap> getSchedulerColorMap(Integer schedulerId);

    /**
     * Loads the maps of many schedulers in one call.
     */
    List<AamColourMap> getSchedulerColorMaps(Collection<Integer> schedulerIds);

    /**
     * Throws NoRecordException when the calendar entry has no colour map of its own.
     */
    AamColourMap getCalendarColorMap(Integer calendarId);

    void save(AamColourMap aamColourMap);

    /**
     * Deletes by the colour map's own id, not by a scheduler or calendar id.
     */
    void delete(Integer id);
}
