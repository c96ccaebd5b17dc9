/*
 * Interface address type row whose numeric type code converts to NetEInterfaceAddrType through a
 * single shared converter.
 */
package com.dortedex.aam.admin.db.model.sub;

import com.dortedex.aam.admin.db.model.base.NetInterfaceAddrTypeBase;

import cz.nn.common.persistence.enums.EnumConverterBase;
import cz.nn.netspeaker.common.gen.enums.NetEInterfaceAddrType;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString(callSuper = true)
public class NetInterfaceAddrType extends NetInterfaceAddrTypeBase {

    /**
     * Created once per class and reused by every call, rather than built on each call.
     */
    private static final EnumConverterBase<NetEInterfaceAddrType> netEInterfaceAddrTypeBase = new EnumConverterBase<NetEInterfaceAddrType>(
            NetEInterfaceAddrType.class);

    /**
     * Maps the stored type code to its enum constant through the shared converter; no setter
     * exists here.
     */
    public NetEInterfaceAddrType getTypeEnum() {
        return netEInterfaceAddrTypeBase.convertToEntityAttribute(this.type);
    }
}
