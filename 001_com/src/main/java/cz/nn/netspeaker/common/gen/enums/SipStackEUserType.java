/*
 * Enumerates the two SIP user kinds, AOR with code 0 and ACCOUNT with code 1, with text names.
 */
package cz.nn.netspeaker.common.gen.enums;

import cz.nn.common.persistence.enums.HasCode;

import lombok.Getter;

/**
 * Kind of a SIP user, stored in sip_stack_users.type.
 */
@Getter
public enum SipStackEUserType implements HasCode {

    AOR(0, "AOR"),
    ACCOUNT(1, "ACCOUNT");

    /**
     * Given explicitly per constant in the constructor.
     */
    private final int code;
    private final String mn;

    SipStackEUserType(int code, String mn) {
        this.code = code;
        this.mn = mn;
    }

}
