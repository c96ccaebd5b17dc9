/*
 * Declares SIP microphone management: microphones addressed by a MAC string can be listed, read,
 * updated and deleted, and the zones and sources they may target can be listed with filters.
 * Function keys can be removed either by source and zone or by MAC and number.
 */
package com.dortedex.aam.admin.service;

import com.dortedex.aam.admin.apiweb.v1.controller.sipmic.SipMicJson;
import com.dortedex.aam.admin.apiweb.v1.controller.sipmic.SipMicShortJson;
import com.dortedex.aam.admin.apiweb.v1.controller.sipmic.SourceShortJson;
import com.dortedex.aam.admin.apiweb.v1.controller.sipmic.ZoneShortInfoJson;
import com.dortedex.aam.admin.db.model.sub.AamDev;

import cz.nn.netspeaker.common.gen.enums.NetspkEAamSourceCategory;
import cz.nn.netspeaker.common.gen.enums.NetspkEAamSourceType;

import java.util.Collection;
import java.util.List;

/**
 * SIP microphones and their function keys.
 */
public interface SipMicService {

    List<SipMicShortJson> getSipMics();

    void updateSipMic(String mac, SipMicJson sipMicJson);

    SipMicJson getSipMic(String mac);

    void deleteSipMic(String mac);

    List<ZoneShortInfoJson> getZones(Integer sourceId);

    List<SourceShortJson> getSources(Collection<NetspkEAamSourceType> sourceType,
            Collection<NetspkEAamSourceCategory> category, Integer zoneId, Boolean hasScheduler);

    void deleteSipMicFunc(Integer sourceId, Integer zoneId);

    /**
     * Answers by device id; toSipMicJson builds the JSON from a device record.
     */
    boolean isSipMic(Integer devId);

    void deleteSipMicFunc(String mac, Integer number);

    SipMicJson toSipMicJson(AamDev aamDev);
}
