/*
 * Has one owner kind, AAM_DEV_SOURCE with code 0; @Getter generates getCode() and getMn() for the
 * pair.
 */
package cz.nn.netspeaker.common.gen.enums;

import cz.nn.common.persistence.enums.HasCode;

import lombok.Getter;

/**
 * Owner kind of a hardware endpoint binding, stored in media_hw_endpoint_bind.objecttype.
 */
@Getter
public enum MediaEHwEndpointBindType implements HasCode {

    AAM_DEV_SOURCE(0, "AAM_DEV_SOURCE");

    private final int code;
    private final String mn;

    MediaEHwEndpointBindType(int code, String mn) {
        this.code = code;
        this.mn = mn;
    }

}
