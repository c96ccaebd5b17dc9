/*
 * Holds one keep-alive mode, NONE, with fixed code 0 and its name as text.
 */
package cz.nn.netspeaker.common.gen.enums;

import cz.nn.common.persistence.enums.HasCode;

import lombok.Getter;

/**
 * Keep-alive mode of a SIP user, stored in sip_stack_users.keepalive_mode.
 */
@Getter
public enum SipStackEKeepAliveMode implements HasCode {

    NONE(0, "NONE");

    /**
     * Final, set once by the constructor.
     */
    private final int code;
    private final String mn;

    SipStackEKeepAliveMode(int code, String mn) {
        this.code = code;
        this.mn = mn;
    }

}
