/*
 * Turns a raw status code taken from untyped data into a NetspkEAamStatus, without extending the
 * shared converter base.
 */
package cz.nn.netspeaker.common.gen.enums.converter;

import cz.nn.common.persistence.enums.EnumAccessorUtil;
import cz.nn.netspeaker.common.gen.enums.NetspkEAamStatus;

/**
 * Reads a NetspkEAamStatus from a code held in untyped event data. It takes an Object, which an
 * EnumConverterBase subclass cannot overload (same erasure as its AttributeConverter method), so it
 * stands alone.
 */
public class NetspkEAamStatusConverter {

    /**
     * The status with the given code; null for null or an unknown code. The code must be a Number.
     */
    public NetspkEAamStatus convertToEntityAttribute(Object code) {
        // The cast to Number accepts Integer, Long or Short alike, e.g. 3L gives the status coded
        // 3; a Double such as 3.7 is truncated to 3, and a String throws ClassCastException.
        return code == null ? null
                : EnumAccessorUtil.getEnum(NetspkEAamStatus.class, ((Number) code).intValue());
    }

}
