/*
 * Declares access to SIP stack configurations keyed by port: listings by type joined with the
 * virtual address, a lookup that throws when missing, save, delete, and a search by UDP port.
 */
package com.dortedex.aam.admin.orm.dao.telephony;

import com.dortedex.aam.admin.db.model.sub.SipStackCfg;

import cz.nn.netspeaker.common.gen.enums.SipStackECfgType;

import java.util.List;

/**
 * SIP stack configurations (sip_stack_cfg), keyed by port.
 */
public interface SipStackCfgDao {
    /**
     * Configurations of the type, each with its virtual address, ordered by port.
     */
    List<SipStackCfg> loadMany(SipStackECfgType type);
    /**
     * Throws NoRecordException when the port has no configuration.
     */
    SipStackCfg load(Integer port);
    /**
     * Inserts or updates the configuration keyed by its port.
     */
    void save(SipStackCfg sipStackCfg);
    /**
     * Deletes one row by id, so a port with no configuration throws.
     */
    void deleteByPort(Integer port);
    /**
     * Configurations that listen on the UDP port with UDP enabled.
     */
    List<SipStackCfg> getByUdpPort(Integer udpPort);
}
