/*
 * Holds one kind with code 2. Codes 0 and 1 match no constant here, and @Getter exposes code and
 * mnemonic.
 */
package cz.nn.netspeaker.common.gen.enums;

import cz.nn.common.persistence.enums.HasCode;

import lombok.Getter;

/**
 * Kind of a device accessory, stored in aam_dev_accessory.type. SIP_MIC is 2, the type
 * SipMicServiceImpl gives the accessory it creates for a SIP MIC.
 */
@Getter
public enum NetspkEAamAccessoryType implements HasCode {

    SIP_MIC(2, "SIP_MIC");

    private final int code;
    private final String mn;

    NetspkEAamAccessoryType(int code, String mn) {
        this.code = code;
        this.mn = mn;
    }

}
