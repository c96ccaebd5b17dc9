/*
 * Global settings model that maps the wsaccess code to NetspkEAamWsAccess and back.
 */
package com.dortedex.aam.admin.db.model.sub;

import com.dortedex.aam.admin.db.model.base.AamGlobalPropBase;

import cz.nn.common.persistence.enums.EnumConverterBase;
import cz.nn.netspeaker.common.gen.enums.NetspkEAamWsAccess;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString(callSuper = true)
public class AamGlobalProp extends AamGlobalPropBase {

    /**
     * Builds a new converter on each call and maps the stored wsaccess code to its constant.
     */
    public NetspkEAamWsAccess getWsaccessEnum() {
        EnumConverterBase<NetspkEAamWsAccess> enumConverterBase = new EnumConverterBase<NetspkEAamWsAccess>(
                NetspkEAamWsAccess.class);
        return enumConverterBase.convertToEntityAttribute(this.wsaccess);
    }

    /**
     * A null argument stores null rather than throwing, which clears the setting.
     */
    public void setWsaccessEnum(NetspkEAamWsAccess wsaccessEnum) {
        this.wsaccess = wsaccessEnum == null ? null : wsaccessEnum.getCode();
    }
}
