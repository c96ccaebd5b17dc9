/*
 * Stream kinds, each bound to an integer code returned by getCode. The codes run from UNKNOWN at
 * zero in declaration order.
 */
package cz.nn.netspeaker.common.gen.enums;

import cz.nn.common.persistence.enums.HasCode;

public enum NetspkEAamStreamType implements HasCode {

    UNKNOWN(0),
    MONITOR(1),
    MCAST(2),
    UCAST(3),
    VOIP(4),
    RTP(5),
    WEB(6);

    final private int code;

    NetspkEAamStreamType(int code) {
        this.code = code;
    }

    @Override
    public int getCode() {
        return code;
    }
}
