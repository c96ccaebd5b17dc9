/*
 * Has one owner kind, AAM_PROP_MCAST_IP_ADDR with code 0; @Getter generates getCode() and getMn()
 * for it.
 */
package cz.nn.netspeaker.common.gen.enums;

import cz.nn.common.persistence.enums.HasCode;

import lombok.Getter;

/**
 * Owner kind of an address container, stored in net_addr_container.ownertype.
 */
@Getter
public enum NetEAddrContainerOwnerType implements HasCode {

    AAM_PROP_MCAST_IP_ADDR(0, "AAM_PROP_MCAST_IP_ADDR");

    private final int code;
    private final String mn;

    NetEAddrContainerOwnerType(int code, String mn) {
        this.code = code;
        this.mn = mn;
    }

}
