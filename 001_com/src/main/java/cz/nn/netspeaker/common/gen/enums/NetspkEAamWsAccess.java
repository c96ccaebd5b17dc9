/*
 * Maps the two web service access types to fixed codes, DIRECT 0 and PROXY 1, with text names.
 */
package cz.nn.netspeaker.common.gen.enums;

import cz.nn.common.persistence.enums.HasCode;

import lombok.Getter;

/**
 * Web service access type, stored in aam_global_prop.wsaccess: the engine reaches outside web
 * services directly or through the proxy wshost:wsport.
 */
@Getter
public enum NetspkEAamWsAccess implements HasCode {

    DIRECT(0, "DIRECT"),
    PROXY(1, "PROXY");

    /**
     * Final, given per constant through the constructor.
     */
    private final int code;
    private final String mn;

    NetspkEAamWsAccess(int code, String mn) {
        this.code = code;
        this.mn = mn;
    }

}
