/*
 * Has one owner kind, SIP_STACK with code 0; @Getter generates getCode() and getMn() for the pair.
 */
package cz.nn.netspeaker.common.gen.enums;

import cz.nn.common.persistence.enums.HasCode;

import lombok.Getter;

/**
 * Owner kind of an interface binding, stored in net_interface_bind.objecttype.
 */
@Getter
public enum NetEInterfaceBindType implements HasCode {

    SIP_STACK(0, "SIP_STACK");

    private final int code;
    private final String mn;

    NetEInterfaceBindType(int code, String mn) {
        this.code = code;
        this.mn = mn;
    }

}
