package com.dortedex.aam.admin.service.telephony;

import com.dortedex.aam.admin.apiweb.v1.controller.sipport.MediaRtpCodecsJson;
import com.dortedex.aam.admin.db.model.sub.SecUsers;

import cz.nn.common.spring.web.security.model.sub.SecUsersDigestHash;

import java.util.List;

/**
 * Telephony rows (virtual ports, users, router numbers) that sit between the SIP servers and the
 * audio sources.
 */
public interface SipIntermediateService {

    /**
     * Creates a paging port named after the source, a telephony user with the phone number as its
     * internal number, the number in the paging router that dials the user, and the user's station
     * on the port.
     */
    PortRouterUserNumber createPagingVoipPort(String name, String phoneNumber);

    /**
     * Creates a virtual port of that protocol stack with its telephony properties and its
     * telephony port in the router; returns the port id.
     */
    Integer createPort(String name, int protocolStackId, Integer routerId);

    /**
     * Creates the security user of a SIP user (login may be null) and, when login and password are
     * given, its digest hashes in the realms of the server; returns the security user id.
     */
    Integer createSecUser(int serverId, Integer sipUserId, String login, String password);

    /**
     * The realm name of the SIP server.
     */
    String findRealm(int serverId);

    /**
     * The user's digest hashes (not saved) in the realms of the SIP server of the user.
     */
    List<SecUsersDigestHash> prepareHashes(String password, SecUsers secUser);

    /**
     * Deletes a SIP client (AOR) of the server with its station, telephony user and security user.
     */
    void deleteClient(int serverId, Integer clientId);

    /**
     * Deletes a trunk (ACCOUNT) of the server with its station, telephony user and security user.
     */
    void deleteTrunk(int serverId, Integer trunkId);

    /**
     * The server's codecs among the supported ones, by priority.
     */
    MediaRtpCodecsJson getCodecs(int serverId, List<String> supportedCodecs);

    /**
     * Replaces the server's supported codecs by the given ones, the first getting the highest
     * priority; codecs outside the supported list are kept as they are.
     */
    void setCodecs(int serverId, MediaRtpCodecsJson codecs, List<String> supportedCodecs);
}
