package com.dortedex.aam.admin.util;

import com.dortedex.aam.admin.api.json.IndividualPathJson;
import com.dortedex.aam.admin.api.json.ZoneBriefJson;
import com.dortedex.aam.admin.db.model.sub.AamZone;
import com.dortedex.aam.admin.db.model.sub.AamZoneBind;
import com.dortedex.aam.admin.orm.dao.AamDevAccessoryControlDao;
import com.dortedex.aam.admin.orm.dao.AamZoneBindDao;
import com.dortedex.aam.admin.orm.dao.AamZoneDao;
import com.dortedex.aam.admin.orm.dao.DbItfSchedulersDao;

import cz.nn.netspeaker.common.gen.enums.NetspkEAamControlTargetType;

import java.util.ArrayList;
import java.util.List;

public class ZoneUtil {

    /**
     * Construct ZoneBriefJSON with it's path from zone id
     * 
     * @param zoneId id of zone from which to constructZoneBrief
     * @param aamZoneDao dao of class AamZone for db operation
     * @param aamZoneBindDao dao of class AamZoneBind for db operation
     * @return newly constructed ZoneBriefJSON
     */
    public static ZoneBriefJson constructZoneBrief(Integer zoneId, AamZoneDao aamZoneDao,
            AamZoneBindDao aamZoneBindDao) {
        ZoneBriefJson zoneBriefJson = createZoneBriefJson(zoneId, aamZoneDao);
        // Only the first physical parent bind is followed, and any further parents are ignored.
        List<AamZoneBind> parentBinds = aamZoneBindDao.listPhysicalParent(zoneId);
        if ((parentBinds != null) && !parentBinds.isEmpty()) {
            // if there is parent, construct it
            List<ZoneBriefJson> path = constructZoneBriefPath(parentBinds.get(0).getZoneid(), aamZoneDao,
                    aamZoneBindDao);
            // The path starts at the direct parent and excludes the zone itself. For zone C under
            // B under A, the path is [B, A].
            zoneBriefJson.setPath(path);
        }
        return zoneBriefJson;
    }

    /**
     * Creates new ZoneBriefJson information of zone from DBZone of given zoneId
     * WITHOUT its path of parents
     * 
     * @param zoneId id of zone to construct brief
     * @param aamZoneDao dao of class AamZone for db operation
     * @return information of zone
     */
    private static ZoneBriefJson createZoneBriefJson(Integer zoneId, AamZoneDao aamZoneDao) {
        AamZone aamZone = aamZoneDao.getAamZone(zoneId);
        ZoneBriefJson zoneBriefJson = new ZoneBriefJson();
        zoneBriefJson.setId(zoneId);
        zoneBriefJson.setName(aamZone.getName());
        zoneBriefJson.setType(aamZone.getTypeEnum());
        return zoneBriefJson;
    }

    /**
     * Constructs ZoneBriefJSON and it's parents from zoneId
     * 
     * @param zoneId id of zone from which to construct brief
     * @param aamZoneDao dao of class AamZone for db operation
     * @param aamZoneBindDao dao of class AamZoneBind for db operation
     * @return a ZoneBriefJSON list of zone and it's parent
     */
    private static List<ZoneBriefJson> constructZoneBriefPath(Integer zoneId, AamZoneDao aamZoneDao,
            AamZoneBindDao aamZoneBindDao) {
        // The chain is followed until a zone has no physical parent. Binds forming a loop would
        // keep recursing.
        ZoneBriefJson zoneBriefJson = createZoneBriefJson(zoneId, aamZoneDao);
        List<AamZoneBind> parentBinds = aamZoneBindDao.listPhysicalParent(zoneId);
        List<ZoneBriefJson> path = new ArrayList<>();
        path.add(zoneBriefJson);
        if ((parentBinds != null) && !parentBinds.isEmpty()) {
            // if there are parent, constructZoneBrief it recursively
            List<ZoneBriefJson> pathRest = constructZoneBriefPath(parentBinds.get(0).getZoneid(), aamZoneDao,
                    aamZoneBindDao);
            path.addAll(pathRest);
        }
        return path;
    }

    /**
     * Unlike constructZoneBrief, the result includes the zone itself first, ordered from bottom to
     * top. For C under B under A, the result is [C, B, A].
     */
    public static List<IndividualPathJson> constructPath(Integer zoneId, AamZoneDao aamZoneDao,
            AamZoneBindDao aamZoneBindDao) {
        // bottom path element
        IndividualPathJson bottomPathElement = new IndividualPathJson();
        bottomPathElement.setZoneId(zoneId);
        List<IndividualPathJson> result = new ArrayList<>();
        result.add(bottomPathElement);
        List<AamZoneBind> parentBinds = null;
        // A null id skips both lookups, giving a single element with a null id and no name, and
        // ending the recursion.
        if (zoneId != null) {
            bottomPathElement.setName(aamZoneDao.getAamZone(zoneId).getName());
            parentBinds = aamZoneBindDao.listPhysicalParent(zoneId);
        }
        if ((parentBinds != null) && !parentBinds.isEmpty()) {
            // if there are parent, construct it recursively
            result.addAll(constructPath(parentBinds.get(0).getZoneid(), aamZoneDao, aamZoneBindDao));
        }

        return result;
    }

    /**
     * True when nothing uses the zone source any more: no scheduler plays it and no accessory
     * control triggers it.
     */
    public static boolean zoneSourceCanBeDeleted(Integer propSourceId, AamDevAccessoryControlDao aamDevAccessoryControlDao,
                                                 DbItfSchedulersDao dbItfSchedulersDao) {
        if (propSourceId == null) {
            return false;
        }
        return dbItfSchedulersDao.loadByPropSourceId(propSourceId).isEmpty()
                && aamDevAccessoryControlDao.loadByTarget(NetspkEAamControlTargetType.PROP_SOURCE.getCode(),
                propSourceId).isEmpty();
    }
}
