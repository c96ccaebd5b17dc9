/*
 * Holds the single digest-realm owner kind, SIP_STACK_PORT, with fixed code 0 and a text name.
 */
package cz.nn.netspeaker.common.gen.enums;

import cz.nn.common.persistence.enums.HasCode;

import lombok.Getter;

/**
 * Owner kind of a digest realm, stored in sec_digest_realms.owner_type.
 */
@Getter
public enum SecERealmOwnerType implements HasCode {

    SIP_STACK_PORT(0, "SIP_STACK_PORT");

    /**
     * Read through the generated getCode().
     */
    private final int code;
    private final String mn;

    SecERealmOwnerType(int code, String mn) {
        this.code = code;
        this.mn = mn;
    }

}
