package com.dortedex.aam.admin.service;

import com.dortedex.aam.admin.api.json.IpPortStatJson;

import java.util.List;

/**
 * Used IP ports of the system. The engine scans them on request (aam_maintenance command
 * UPDATE_USED_PORTS) and writes them to net_ip_port_stat.
 */
public interface NetIpPortStatService {

    /**
     * Asks the engine to refresh the used ports; returns at once.
     */
    void updateUsedPorts();

    /**
     * Waits until the refreshes asked for by this server are done, at most a few seconds.
     */
    void checkIpPortCommandAndWait() throws InterruptedException;

    /**
     * The used ports as the engine last wrote them.
     */
    List<IpPortStatJson> getUsedPorts();
}
