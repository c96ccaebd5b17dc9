/*
 * Declares no constants at all, so values() is empty and no instance of this enum can exist.
 */
package cz.nn.netspeaker.common.gen.enums;

import cz.nn.common.persistence.enums.HasCode;

import lombok.Getter;

/**
 * Subtype of a source. No subtype is named by the server.
 */
@Getter
public enum NetspkEAamSourceSubtype implements HasCode {

    /**
     * Ends the empty constant list; an enum needs this semicolon before fields and constructors
     * can follow.
     */
    ;

    private final int code;
    private final String mn;

    NetspkEAamSourceSubtype(int code, String mn) {
        this.code = code;
        this.mn = mn;
    }

}
