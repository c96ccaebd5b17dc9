package cz.nn.netspeaker.common.gen.enums;

import cz.nn.common.persistence.enums.HasCode;

import lombok.Getter;

/**
 * Web service access type, stored in aam_global_prop.wsaccess. No access type is named by
 * the server.
 */
@Getter
public enum NetspkEAamWsAccess implements HasCode {

    ;

    private final int code;
    private final String mn;

    NetspkEAamWsAccess(int code, String mn) {
        this.code = code;
        this.mn = mn;
    }

}
