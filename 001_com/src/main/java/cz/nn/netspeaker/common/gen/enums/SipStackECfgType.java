/*
 * Holds the single SIP stack configuration kind, PROXY, with fixed code 0 and its name as text.
 */
package cz.nn.netspeaker.common.gen.enums;

import cz.nn.common.persistence.enums.HasCode;

import lombok.Getter;

/**
 * Kind of a SIP stack configuration, stored in sip_stack_cfg.type.
 */
@Getter
public enum SipStackECfgType implements HasCode {

    PROXY(0, "PROXY");

    /**
     * Exposed by Lombok as getCode().
     */
    private final int code;
    private final String mn;

    SipStackECfgType(int code, String mn) {
        this.code = code;
        this.mn = mn;
    }

}
