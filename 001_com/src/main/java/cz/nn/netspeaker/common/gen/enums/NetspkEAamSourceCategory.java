/*
 * Lists five source categories with codes 0 to 4 in declaration order, each paired with its name
 * as text.
 */
package cz.nn.netspeaker.common.gen.enums;

import cz.nn.common.persistence.enums.HasCode;

import lombok.Getter;

/**
 * Source category, stored in aam_category.type. The order is the one ZoneVolumeController
 * documents.
 */
@Getter
public enum NetspkEAamSourceCategory implements HasCode {

    ANY(0, "ANY"),
    MUSIC(1, "MUSIC"),
    ADVERTISEMENT(2, "ADVERTISEMENT"),
    ANNOUNCEMENT(3, "ANNOUNCEMENT"),
    PAGING(4, "PAGING");

    /**
     * Given explicitly, so moving a constant within the list leaves its stored code as it is.
     */
    private final int code;
    private final String mn;

    NetspkEAamSourceCategory(int code, String mn) {
        this.code = code;
        this.mn = mn;
    }

}
