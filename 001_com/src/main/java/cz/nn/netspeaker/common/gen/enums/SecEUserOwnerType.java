/*
 * Enumerates the two user owner kinds, SITE with code 0 and SIP_STACK_USER with code 1, each with
 * its name as text.
 */
package cz.nn.netspeaker.common.gen.enums;

import cz.nn.common.persistence.enums.HasCode;

import lombok.Getter;

/**
 * Owner kind of a user, stored in sec_users.owner_type.
 */
@Getter
public enum SecEUserOwnerType implements HasCode {

    SITE(0, "SITE"),
    SIP_STACK_USER(1, "SIP_STACK_USER");

    /**
     * Final, fixed per constant.
     */
    private final int code;
    private final String mn;

    SecEUserOwnerType(int code, String mn) {
        this.code = code;
        this.mn = mn;
    }

}
