/*
 * Declares the persistence operations for prop sources: lookups by id, zone, device source, prop
 * or owning object, a paged search with a matching count, deletes and updates. It also covers
 * priority queries and renumbering within a priority group, plus raw global listings of zone
 * sources. Two Lombok row types carry the results of those raw queries.
 */
package com.dortedex.aam.admin.orm.dao;

import com.dortedex.aam.admin.api.json.SourcePriorityGroup;
import com.dortedex.aam.admin.api.json.ZoneSourceJson;
import com.dortedex.aam.admin.db.model.sub.AamPropSource;

import cz.nn.netspeaker.common.gen.enums.NetspkEAamSourceCategory;
import cz.nn.netspeaker.common.gen.enums.NetspkEAamZoneType;

import java.util.List;
import java.util.Optional;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.With;

import org.springframework.data.domain.Pageable;

public interface AamPropSourceDao {

    Optional<AamPropSource> findById(int id);

    boolean existsByIdInZone(int id, int zoneId);

    List<AamPropSource> findByDevSourceAndProp(int devSourceId, int propId);

    List<AamPropSource> findByDevSource(int devSourceId);

    /**
     * The query and pageable narrow the list; countByObjectIdAndObjectType takes the same
     * objectId, objectType and query, so it gives the total for this paged result.
     */
    List<AamPropSource> findByObjectIdAndObjectType(int objectId, int objectType, String query, Pageable pageable);

    List<AamPropSource> findByPropId(int propId);

    /**
     * Prop sources of the zone's prop, each with its device source and, for paging sources, the
     * CCT user and its router number.
     */
    List<AamPropSource> findByZone(int zoneId);

    int countByObjectIdAndObjectType(int objectId, int objectType, String query);

    void delete(int id);

    void delete(int id, int zoneId);

    void update(int id, ZoneSourceJson zoneSourceJson);

    AamPropSource loadPropSource(int id);

    Optional<AamPropSource> loadPropSourceByPropId(int propId, int zoneId);

    int createOrUpdateAamPropSource(AamPropSource aamPropSource);

    Integer findHighestPriorityByCategoryAndPriorityGroup(NetspkEAamSourceCategory category, SourcePriorityGroup priorityGroup);

    Integer findLowestPriorityByCategoryAndPriorityGroup(NetspkEAamSourceCategory category, SourcePriorityGroup priorityGroup);

    /**
     * Renumbers priorities only inside the given zone and priority group.
     */
    void renumberPriorities(int zoneId, SourcePriorityGroup priorityGroup);

    void saveAamPropSource(AamPropSource source);

    List<ZoneSourceGlobRaw> findZoneSourcesGlobal(int objectId);

    List<ZoneSourceGlobRaw> findZoneAndDevSinkSourcesGlobal(int objectId, List<NetspkEAamZoneType> zoneTypes);

    Optional<AamPropSource> findByZoneAndSource(int objectId, int sourceId);

    List<SourceZonePriorityRaw> findSourceZones(int sourceId);

    /**
     * Row of the global zone-source listings. Ids and names are held as strings, zoneType and
     * priority as ints, and the two counts as longs. Lombok generates a builder, accessors,
     * with-copies and both constructors.
     */
    @Builder
    @Data
    @With
    @NoArgsConstructor
    @AllArgsConstructor
    class ZoneSourceGlobRaw {
        String id;
        String sourceId;
        String sourceName;
        String zoneId;
        String zoneName;
        int zoneType;
        int priority;
        String precedingId;
        long schedsCount;
        long ctrlsCount;
    }

    @Builder
    @Data
    @With
    @NoArgsConstructor
    @AllArgsConstructor
    class SourceZonePriorityRaw {
        /**
         * One row per zone returned by findSourceZones, giving the source's priority in that zone.
         */
        int zoneId;
        int priority;
    }

}
