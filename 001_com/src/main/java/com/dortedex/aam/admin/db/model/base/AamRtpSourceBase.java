/*
 * Mutable model of an RTP receive source: listen port, optional multicast group, optional origin
 * address and port check, timing values and encryption settings, with Lombok accessors and
 * toString.
 */
package com.dortedex.aam.admin.db.model.base;

import cz.nn.nnmapper.Id;
import cz.nn.nnmapper.IdType;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
public class AamRtpSourceBase {
    @Id(type = IdType.IDENTITY)
    protected Integer id;
    protected Integer dropouttime;
    protected String mcastgroup;
    protected String originaddr;
    protected Integer originport;
    protected Integer port;
    /**
     * Boolean wrappers, so these flags can be null as well as true or false.
     */
    protected Boolean usemcastgroup;
    protected Boolean checkorigin;
    protected Boolean ad;
    protected Integer holduptime;
    protected Boolean encryption;
    /**
     * SdpECryptoSuite code; 0 means no crypto suite.
     */
    protected Integer cryptosuite;
    protected byte[] masterkey;
}
