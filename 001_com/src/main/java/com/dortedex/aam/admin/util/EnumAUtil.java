/*
 * Converts between enum constants and integer codes: code lookup goes to EnumAccessorUtil, codes
 * are read through HasCode, and null passes through as null.
 */
package com.dortedex.aam.admin.util;

import cz.nn.common.persistence.enums.EnumAccessorUtil;
import cz.nn.common.persistence.enums.HasCode;

public class EnumAUtil {
    public static <T extends Enum<T>> T getEnum(Class<T> enumClass, Integer code) {
        if (code == null) {
            return null;
        }
        return EnumAccessorUtil.getEnum(enumClass, code);
    }

    /**
     * The primitive overload cannot receive null, so it delegates directly.
     */
    public static <T extends Enum<T>> T getEnum(Class<T> enumClass, int code) {
        return EnumAccessorUtil.getEnum(enumClass, code);
    }

    public static <T extends Enum<T>> Integer getCode(T attribute) {
        if (attribute == null) {
            return null;
        }
        if (attribute instanceof HasCode) {
            return ((HasCode) attribute).getCode();
        }
        // Enums that do not implement HasCode have no code, so this fails instead of returning
        // one.
        throw new IllegalArgumentException(attribute.getClass() + " is not enum implementing HasCode");
    }
}
