/*
 * Because codes rise with the version, comparing codes compares versions: TLS_1_2 (2) is at least
 * TLS_1_1 (1), so a minimum of 2 accepts 1.2 and 1.3.
 */
package cz.nn.netspeaker.common.gen.enums;

import cz.nn.common.persistence.enums.HasCode;

import lombok.Getter;

/**
 * Lowest TLS protocol version the web proxy accepts, stored in net_web_proxy.tlsminprotocol. The
 * server names no code, so the codes are chosen: 0 to 3 for TLS 1.0 to 1.3, in version order.
 */
@Getter
public enum Cdri3ENetTlsFltProtocol implements HasCode {

    TLS_1_0(0, "TLS_1_0"),
    TLS_1_1(1, "TLS_1_1"),
    TLS_1_2(2, "TLS_1_2"),
    TLS_1_3(3, "TLS_1_3");

    private final int code;
    private final String mn;

    Cdri3ENetTlsFltProtocol(int code, String mn) {
        this.code = code;
        this.mn = mn;
    }

}
