package com.dortedex.aam.admin.service;

import com.dortedex.aam.admin.orm.dao.AamDevAccessoryControlDao;
import com.dortedex.aam.admin.orm.dao.DbItfSchedulersDao;

import cz.nn.netspeaker.common.gen.enums.NetspkEAamControlTargetType;

/**
 * Rules about zone sources shared by the services.
 */
public final class ZoneUtil {

    private ZoneUtil() {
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
