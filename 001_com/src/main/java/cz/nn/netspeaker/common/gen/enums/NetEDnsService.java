/*
 * Declares no constants, so values() is empty. A dnsadv value of 128 has only the global switch
 * set and no service bit.
 */
package cz.nn.netspeaker.common.gen.enums;

import cz.nn.common.persistence.enums.HasCode;

import lombok.Getter;

/**
 * Advertised DNS-SD services. The code is a bit position in aam_global_prop.dnsadv below
 * bit 7, which is the global switch. No service is named by the server.
 */
@Getter
public enum NetEDnsService implements HasCode {

    ;

    private final int code;
    private final String mn;

    NetEDnsService(int code, String mn) {
        this.code = code;
        this.mn = mn;
    }

}
