/*
 * Three uses with codes 0 to 2: ANY takes code 0 and the two specific uses follow as 1 and 2.
 * @Getter generates getCode() and getMn() for each.
 */
package cz.nn.netspeaker.common.gen.enums;

import cz.nn.common.persistence.enums.HasCode;

import lombok.Getter;

/**
 * Use of a network interface address, stored in net_interface_addr_type.type.
 */
@Getter
public enum NetEInterfaceAddrType implements HasCode {

    ANY(0, "ANY"),
    STREAMING(1, "STREAMING"),
    PAGING(2, "PAGING");

    private final int code;
    private final String mn;

    NetEInterfaceAddrType(int code, String mn) {
        this.code = code;
        this.mn = mn;
    }

}
