/*
 * Enumerates the five zone kinds, coded 0 to 4 in declaration order, each with its name as text.
 */
package cz.nn.netspeaker.common.gen.enums;

import cz.nn.common.persistence.enums.HasCode;

import lombok.Getter;

/**
 * Kind of a zone, stored in aam_zone.type.
 */
@Getter
public enum NetspkEAamZoneType implements HasCode {

    /**
     * Code 0 and first in the list; the two web session kinds take codes 3 and 4.
     */
    PHYSICAL(0, "PHYSICAL"),
    CONTENT(1, "CONTENT"),
    VOLUME(2, "VOLUME"),
    WEB_AUDIO_SESSION(3, "WEB_AUDIO_SESSION"),
    WEB_LISTEN_SESSION(4, "WEB_LISTEN_SESSION");

    private final int code;
    private final String mn;

    NetspkEAamZoneType(int code, String mn) {
        this.code = code;
        this.mn = mn;
    }

}
