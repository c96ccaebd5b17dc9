/*
 * Declares zone data access that returns both API JSON shapes (ZoneJson, Page of DeviceJson) and
 * AamZone model objects. Its operations cover lookup by id with optional type checks, paged device
 * listings, and name-prefix zone listings with matching counts. It also covers creating and
 * updating zones, deletion including a physical recursive variant, depth and parent checks on the
 * zone tree, and sink- and time-related queries.
 */
package com.dortedex.aam.admin.orm.dao;

import com.dortedex.aam.admin.api.json.DeviceJson;
import com.dortedex.aam.admin.api.json.ZoneCreateData;
import com.dortedex.aam.admin.api.json.ZoneJson;
import com.dortedex.aam.admin.db.model.sub.AamZone;

import cz.nn.netspeaker.common.gen.enums.NetspkEAamZoneType;

import java.time.LocalDateTime;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;

public interface AamZoneDao {
    Optional<ZoneJson> findIfExists(int id);

    Optional<ZoneJson> findById(int id);

    Page<DeviceJson> findDevices(Pageable pageable, int zoneId);

    Page<DeviceJson> findDevices(Pageable pageable, int zoneId, boolean recursively);

    Page<DeviceJson> findDevicesRec(Pageable pageable, int zoneId);

    /**
     * As findDevices; without withControlled, devices with a sink in a volume control are left out.
     */
    Page<DeviceJson> findDevices(Pageable pageable, int zoneId, boolean recursively, boolean withControlled);

    /**
     * As findZonesWithNamePrefix; without withControlled, zones that a volume control binds are
     * left out.
     */
    List<ZoneJson> findZonesWithNamePrefix(List<NetspkEAamZoneType> types, Pageable pageable, String namePrefix,
                                           boolean withControlled);

    /**
     * Takes the same filters as the withControlled findZonesWithNamePrefix overload, but no
     * Pageable, and returns a count instead of rows.
     */
    int countZonesWithNamePrefix(List<NetspkEAamZoneType> types, String namePrefix, boolean withControlled);

    List<ZoneJson> findZonesWithNamePrefix(List<NetspkEAamZoneType> types, Pageable pageable, String namePrefix);

    List<ZoneJson> findZonesWithNamePrefix(List<NetspkEAamZoneType> types, boolean isRecursive, Pageable pageable, String namePrefix);

    int create(int parentParam, ZoneCreateData zoneCreateData);

    Optional<NetspkEAamZoneType> findByIdAndReturnType(int id);

    boolean existsByIdAndType(int id, NetspkEAamZoneType type);

    void deletePhysicalRecursive(int physicalZoneId);

    void deleteZone(int id);

    /**
     * Takes the same filters as the three-filter findZonesWithNamePrefix overload without its
     * Pageable, returning a count.
     */
    int countZonesWithNamePrefix(List<NetspkEAamZoneType> types, String namePrefix);

    void update(int value, ZoneJson zoneJsonExists);

    boolean checkZoneOfTypeExists(Integer pId, NetspkEAamZoneType type);

    boolean checkZoneParentNotInSuccessors(int zoneId, Integer pId);

    List<AamZone> getSinkZones(Integer sinkId);

    void save(AamZone zone);

    /**
     * Unlike save, this takes the parent zone id separately from the zone object.
     */
    void saveUnderParent(AamZone zone, int parentZoneId);

    Set<Integer> getAllSubids(int zoneId, NetspkEAamZoneType logicalZone);

    AamZone getAamZone(int zoneId);

    AamZone getAamZone(int zoneId, NetspkEAamZoneType netspkEAamZoneType);

    AamZone getAamZoneWithChildren(int zoneId);

    /**
     * Finds a zone by a String client id rather than by the numeric zone id.
     */
    AamZone getAamZoneWithChildrenByClientId(String clientId);

    List<AamZone> getPureContentZones(Integer sinkId);

    int getMaxChildDepth(int zoneId);

    int getMaxParentDepth(int zoneId);

    List<AamZone> getAll();

    /**
     * Takes a list of zone types rather than one, so several types can be fetched in one call.
     */
    List<AamZone> getZones(List<NetspkEAamZoneType> zoneType);

    AamZone getRootZone();

    LocalDateTime getZoneStarted(int zoneId);
}
