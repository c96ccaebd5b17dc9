/*
 * Three states with codes 0 to 2. Since every state other than VALID and INSTALLED is a rejection,
 * INVALID at code 2 is the only rejection constant.
 */
package cz.nn.netspeaker.common.gen.enums;

import cz.nn.common.persistence.enums.HasCode;

import lombok.Getter;

/**
 * State of an installed licence source, stored in lic_sources_installed.state. INSTALLED waits
 * for the licence manager, VALID is accepted, any other state is a rejection.
 */
@Getter
public enum LicEState implements HasCode {

    INSTALLED(0, "INSTALLED"),
    VALID(1, "VALID"),
    INVALID(2, "INVALID");

    private final int code;
    private final String mn;

    LicEState(int code, String mn) {
        this.code = code;
        this.mn = mn;
    }

}
