/*
 * Enumerates four permissions with fixed codes 0 to 3; each text name equals the constant's own
 * name.
 */
package cz.nn.netspeaker.common.gen.enums;

import cz.nn.common.persistence.enums.HasCode;

import lombok.Getter;

/**
 * Permissions, matched by name against the granted authorities (with or without the
 * ROLE_ prefix).
 */
@Getter
public enum SecEPermission implements HasCode {

    AAM_WEB_API(0, "AAM_WEB_API"),
    AAM_ADMIN(1, "AAM_ADMIN"),
    AAM_MUTE_API(2, "AAM_MUTE_API"),
    AAM_DEVICES_READ(3, "AAM_DEVICES_READ");

    private final int code;
    /**
     * Equals name() for every constant here, e.g. AAM_ADMIN carries the text AAM_ADMIN.
     */
    private final String mn;

    SecEPermission(int code, String mn) {
        this.code = code;
        this.mn = mn;
    }

}
