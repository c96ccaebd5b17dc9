// Stand-in for the maker's absent common library, written from its callers in this project.
package cz.nn.common.enums;

import cz.nn.common.persistence.enums.HasCode;

import lombok.Getter;

/**
 * IP protocol numbers, as in net_ip_port_stat.protocol (TCP 6, UDP 17).
 */
@Getter
public enum NetEIpProtocol implements HasCode {
    TCP(6, "TCP"),
    UDP(17, "UDP");

    private final int code;
    private final String mn;

    NetEIpProtocol(int code, String mn) {
        this.code = code;
        this.mn = mn;
    }
}
