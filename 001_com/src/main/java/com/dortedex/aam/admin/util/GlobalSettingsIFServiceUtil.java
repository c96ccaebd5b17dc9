/*
 * Stores a list of IP ranges for one owner. It finds or creates the owner's address container,
 * remembers the range type of the container's current rows, deletes those rows, and then saves one
 * new row per IPRange. The container must exist with an id before any range is written, because
 * each new row points at it by container id.
 */
package com.dortedex.aam.admin.util;

import com.dortedex.aam.admin.db.model.sub.NetAddrContainer;
import com.dortedex.aam.admin.db.model.sub.NetAddrRange;
import com.dortedex.aam.admin.orm.dao.NetAddrContainerDao;
import com.dortedex.aam.admin.orm.dao.NetAddrRangeDao;

import cz.nn.netspeaker.common.gen.enums.NetEAddrContainerOwnerType;
import cz.nn.nnmapper.exception.NoRecordException;

import java.util.List;

/**
 * Storage helpers shared by the global settings services.
 */
public final class GlobalSettingsIFServiceUtil {

    private GlobalSettingsIFServiceUtil() {
    }

    /**
     * Replaces the ranges of the owner's address container by the given ones; the container is
     * created when the owner has none. New range rows keep the range type of the replaced rows.
     */
    public static void saveContainerRanges(NetEAddrContainerOwnerType ownerType, Integer ownerId,
                                           List<IPRange> ipRanges, NetAddrContainerDao netAddrContainerDao,
                                           NetAddrRangeDao netAddrRangeDao) {
        NetAddrContainer container;
        try {
            container = netAddrContainerDao.getNetAddrContainer(ownerType.getCode(), ownerId);
        } catch (NoRecordException e) {
            container = new NetAddrContainer();
            container.setOwnertype(ownerType.getCode());
            container.setOwnerid(ownerId);
            netAddrContainerDao.save(container);
        }
        List<NetAddrRange> stored = container.getRanges();
        // The type is read before the delete below, since the stored rows are gone afterwards. A
        // container without rows, including one just created, gives a null type to every new row.
        Integer type = stored == null || stored.isEmpty() ? null : stored.get(0).getType();

        // With an empty ipRanges list, the container is left with no ranges at all.
        netAddrRangeDao.deleteByContainerId(container.getId());
        for (IPRange ipRange : ipRanges) {
            NetAddrRange range = new NetAddrRange();
            range.setContainerid(container.getId());
            range.setType(type);
            range.setBase(ipRange.getBase());
            range.setSize(ipRange.getSize());
            netAddrRangeDao.save(range);
        }
    }
}
