/*
 * Reads and changes the SIP clients of one SIP server, each addressed by the server id and its own
 * client id; create and update return an id.
 */
package com.dortedex.aam.admin.service.telephony;

import com.dortedex.aam.admin.apiweb.v1.controller.sipserver.SipServerClientJson;

import java.util.List;
import java.util.Map;

/**
 * SIP clients of a SIP server.
 */
public interface SipClientService {

    List<SipServerClientJson> listClients(int serverId);

    SipServerClientJson getClient(int serverId, int clientId);

    int createClient(int serverId, SipServerClientJson clientJson);

    int updateClient(int serverId, int clientId, SipServerClientJson clientJson);

    void deleteClient(int serverId, int clientId);

    /**
     * Groups user ids under string keys, across servers rather than for one server.
     */
    Map<String, List<String>> listUserIds();
}
