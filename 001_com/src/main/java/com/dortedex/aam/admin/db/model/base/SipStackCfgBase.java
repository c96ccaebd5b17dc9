/*
 * Row model for the SipStackCfg table, with Lombok generating accessors, a no-argument constructor
 * and a toString covering every field.
 */
package com.dortedex.aam.admin.db.model.base;

import cz.nn.nnmapper.Id;
import cz.nn.nnmapper.IdType;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * Class represents table of SipStackCfg
 */
@Getter
@Setter
@NoArgsConstructor
@ToString
public class SipStackCfgBase {
    /**
     * Unlike the IDENTITY keys of the other table models, this key is marked PASSED, so the port
     * number set by the caller is also the row's identifier.
     */
    @Id(type = IdType.PASSED) // the port serves as the id
    protected Integer port;
    protected Boolean authrequired;
    protected String localdomainname;
    protected Integer realmid;
    protected Boolean registrarEnable;
    protected Integer registrarMaxexpiry;
    protected Integer registrarMinexpiry;
    protected Integer tcpPort;
    protected Integer tlsPort;
    protected Integer type;
    protected Integer udpPort;
    protected Boolean udpEnable;
    protected Boolean tcpEnable;
    protected Boolean tlsEnable;
    protected Integer sdpSrtpmode;
    protected Integer tlsCertid;
    protected Integer tlsPeerverify;
    protected Integer activeTout;
}
