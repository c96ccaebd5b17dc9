/*
 * Maps each class-setting class to a source category. The category's code doubles as the
 * aam_category.type value, which gives a lookup from code to constant.
 */
package com.dortedex.aam.admin.apisite.classsetting;

import cz.nn.netspeaker.common.gen.enums.NetspkEAamSourceCategory;

/**
 * Class of a class setting: the source category of an aam_prop_category row, coded as
 * aam_category.type.
 */
public enum ClassEnum {
    MUSIC(NetspkEAamSourceCategory.MUSIC),
    ANNOUNCEMENT(NetspkEAamSourceCategory.ANNOUNCEMENT),
    ADVERTISEMENT(NetspkEAamSourceCategory.ADVERTISEMENT),
    PAGING(NetspkEAamSourceCategory.PAGING);

    private final NetspkEAamSourceCategory category;

    ClassEnum(NetspkEAamSourceCategory category) {
        this.category = category;
    }

    /**
     * The aam_category.type code of this class.
     */
    public int getCode() {
        // Delegates to the source category, so the code of a class always matches its category's
        // code.
        return category.getCode();
    }

    /**
     * The class of an aam_category.type code, or null for an unknown code.
     */
    public static ClassEnum asClassEnum(int code) {
        // Scans the four constants in declaration order and returns the first whose code matches.
        for (ClassEnum c : values()) {
            if (c.getCode() == code) {
                return c;
            }
        }
        // A code of no known class yields null, not an exception, so callers must handle null
        // themselves.
        return null;
    }
}
