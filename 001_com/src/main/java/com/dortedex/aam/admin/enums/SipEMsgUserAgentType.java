/*
 * Each user agent kind carries a fixed numeric code from 1 to 3, read through getCode for
 * comparison with stored values.
 */
package com.dortedex.aam.admin.enums;

/**
 * User agent kind of a SIP registration, compared by code with sip_stack_registrar.ua_type.
 */
public enum SipEMsgUserAgentType {
    NN_SIP_MIC(1),
    C6110(2),
    AXIS_GENERIC(3);

    private final int code;

    SipEMsgUserAgentType(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
