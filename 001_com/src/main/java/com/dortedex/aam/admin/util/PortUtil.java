/*
 * Validates a requested RTP port against the single PORT range read through NetAddrRangeDao, and
 * maps a missing request to the server-assigned marker.
 */
package com.dortedex.aam.admin.util;

import com.dortedex.aam.admin.db.model.sub.NetAddrRange;
import com.dortedex.aam.admin.orm.dao.NetAddrRangeDao;

import cz.nn.common.spring.web.error.AxisErrorException;
import cz.nn.netspeaker.common.gen.enums.NetEAddrRangeType;

/**
 * Checks of RTP ports against the configured port range (net_addr_range of type PORT).
 */
public final class PortUtil {

    /**
     * Stored instead of a port when the server is to assign one from the range.
     */
    private static final int ASSIGNED_BY_SERVER = -1;

    private PortUtil() {
    }

    /**
     * The port to store for a requested RTP port: the port itself when it lies in the configured
     * range, -1 (assigned by the server) when none is requested. A port outside the range is
     * rejected with 400.
     */
    public static Integer getValidRTPPort(Integer port, NetAddrRangeDao netAddrRangeDao) {
        // Null and -1 return before the range is read, so they pass even when no port range is
        // stored.
        if (port == null || port == ASSIGNED_BY_SERVER) {
            return ASSIGNED_BY_SERVER;
        }
        NetAddrRange range = netAddrRangeDao.loadByType(NetEAddrRangeType.PORT);
        // Here the base column holds the first port as text, not an address. Base 5000 with size
        // 100 allows ports 5000 to 5099.
        int first = Integer.parseInt(range.getBase().trim());
        int last = first + range.getSize() - 1;
        if (port < first || port > last) {
            throw AxisErrorException.reportInvalidValue("port",
                    "Port " + port + " is outside the configured port range " + first + "-" + last);
        }
        return port;
    }
}
