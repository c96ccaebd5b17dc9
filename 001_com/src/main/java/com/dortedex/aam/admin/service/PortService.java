/*
 * Declares how free ports are suggested and checked, keyed by transport protocol, owner kind and a
 * port range.
 */
package com.dortedex.aam.admin.service;

import com.dortedex.aam.admin.api.json.PortJson;
import com.dortedex.aam.admin.api.json.SipServerPortsJson;

import cz.nn.netspeaker.common.gen.enums.NetspkEAamPortOwner;
import cz.nn.netspeaker.common.gen.enums.SipEMsgTransport;

/**
 * Suggestion and check of free ports.
 */
public interface PortService {

    PortJson suggestPort(SipEMsgTransport protocol, NetspkEAamPortOwner portOwner, Integer range);

    void checkPort(SipEMsgTransport protocol, Integer ownerId, Integer port, NetspkEAamPortOwner portOwner,
            Integer range);

    /**
     * Returns several ports together in one SipServerPortsJson.
     */
    SipServerPortsJson suggestSipServerPorts();

    PortJson suggestSipRtpPort(SipEMsgTransport protocol, NetspkEAamPortOwner portOwner, Integer range);
}
