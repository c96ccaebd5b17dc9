/*
 * Lists, reads, creates, updates and deletes SIP servers, each addressed by an int id; create
 * returns the new id.
 */
package com.dortedex.aam.admin.service.telephony;

import com.dortedex.aam.admin.apiweb.v1.controller.sipserver.SipServerJson;

import java.util.List;

/**
 * SIP servers (SIP stack ports) with their settings.
 */
public interface SipServerService {

    List<SipServerJson> listSipServers();

    SipServerJson getSipServer(int id);

    int createSipServer(SipServerJson sipServerJson);

    void deleteSipServer(int id);

    void updateSipServer(int id, SipServerJson sipServerJson);
}
