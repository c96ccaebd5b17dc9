package com.dortedex.aam.admin.service.telephony;

import com.dortedex.aam.admin.apiweb.v1.controller.sipport.VoipJson;

/**
 * Telephony users (cct_users) and the router numbers that dial them.
 */
public interface CctUserService {

    /**
     * Gives the user, and the router number that dials it, the phone number of the VoIP settings.
     */
    void updateVoipByUserId(Integer userId, VoipJson voipJson);

    /**
     * Creates the telephony user of a SIP client: the client's name, its user ID as internal
     * number; returns the user id.
     */
    Integer createCctUserInGroup(int serverId, String name, String userId, String groupName);
}
