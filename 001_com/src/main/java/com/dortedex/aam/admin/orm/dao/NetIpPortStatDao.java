/*
 * Declares reading port usage rows.
 */
package com.dortedex.aam.admin.orm.dao;

import com.dortedex.aam.admin.db.model.sub.NetIpPortStat;

import java.util.List;

/**
 * Used IP ports (net_ip_port_stat) as the engine last reported them.
 */
public interface NetIpPortStatDao {
    /**
     * Returns all rows sorted by port, then protocol, then id.
     */
    List<NetIpPortStat> getIpPortStats();
}
