package com.dortedex.aam.admin.orm.dao;

import com.dortedex.aam.admin.api.json.ClashPortJson;
import com.dortedex.aam.admin.api.json.PortJson;

import cz.nn.netspeaker.common.gen.enums.NetspkEAamPortOwner;
import cz.nn.netspeaker.common.gen.enums.SipEMsgTransport;

import java.util.List;

/**
 * Port suggestions and clash checks over the ports the configuration uses (SIP servers, RTP
 * sources and interfaces, web access, message channels) and the foreign ports the engine reports.
 */
public interface PortFuncDao {
    /**
     * The lowest block of range free ports of the protocol, from 5060 for SIP owners and from the
     * PORT range base for the others.
     */
    PortJson suggestPort(SipEMsgTransport protocol, NetspkEAamPortOwner portOwner, Integer range);
    /**
     * The lowest free UDP port of the PORT range, or null when the range is full.
     */
    PortJson suggestNetUDPPort();
    /**
     * Used ports of the protocol within port..port+range-1, except those of the owner itself.
     */
    List<ClashPortJson> getClashPorts(SipEMsgTransport protocol, Integer ownerId, NetspkEAamPortOwner portOwner,
                                      Integer port, Integer range);
}
