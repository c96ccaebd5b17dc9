package com.dortedex.aam.admin.service.telephony;

import com.dortedex.aam.admin.apiweb.v1.controller.sipserver.SipServerTrunkJson;

/**
 * Trunk accounts (sip_stack_users of type ACCOUNT) of the SIP servers.
 */
public interface SipTrunkService {

    /**
     * The trunk with its registration status; 404 when missing, 409 when it is no trunk of that
     * server.
     */
    SipServerTrunkJson getTrunk(int serverId, int trunkId);
}
