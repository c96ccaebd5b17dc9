/*
 * Specialises the shared enum converter base for NetspkEAamDefaultBool, whose codes include -1 as
 * well as 0 and 1.
 */
package cz.nn.netspeaker.common.gen.enums.converter;

import cz.nn.common.persistence.enums.EnumConverterBase;
import cz.nn.netspeaker.common.gen.enums.NetspkEAamDefaultBool;

/**
 * Converts NetspkEAamDefaultBool to and from its stored code.
 */
public class NetspkEAamDefaultBoolConverter extends EnumConverterBase<NetspkEAamDefaultBool> {

    public NetspkEAamDefaultBoolConverter() {
        super(NetspkEAamDefaultBool.class);
    }

}
