/*
 * Maps property-set owner kinds to fixed codes 0 to 3, declared in code order, each with a text
 * name.
 */
package cz.nn.netspeaker.common.gen.enums;

import cz.nn.common.persistence.enums.HasCode;

import lombok.Getter;

/**
 * Owner kind of a property set, stored in aam_prop.objecttype. SITE is 1 and DEV_SINK is 3
 * (the literal in AamDevSourceDaoImpl).
 */
@Getter
public enum NetspkEAamPropType implements HasCode {

    UNKNOWN(0, "UNKNOWN"),
    SITE(1, "SITE"),
    ZONE(2, "ZONE"),
    DEV_SINK(3, "DEV_SINK");

    /**
     * Final and set only in the constructor, so each constant's code stays fixed for the whole
     * run.
     */
    private final int code;
    private final String mn;

    NetspkEAamPropType(int code, String mn) {
        this.code = code;
        this.mn = mn;
    }

}
