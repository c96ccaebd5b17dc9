package cz.nn.netspeaker.common.gen.enums;

import cz.nn.common.persistence.enums.HasCode;

import lombok.Getter;

/**
 * Lowest TLS protocol version the web proxy accepts, stored in net_web_proxy.tlsminprotocol. No
 * version is named by the server.
 */
@Getter
public enum Cdri3ENetTlsFltProtocol implements HasCode {

    ;

    private final int code;
    private final String mn;

    Cdri3ENetTlsFltProtocol(int code, String mn) {
        this.code = code;
        this.mn = mn;
    }

}
