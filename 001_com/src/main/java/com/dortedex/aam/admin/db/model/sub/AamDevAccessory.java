/*
 * Accessory model with its device, status, controls and zone bindings loaded as associations, plus
 * conversion of the type code to NetspkEAamAccessoryType. fkHere links follow a column of this
 * row; fkThere links find rows of the other table whose accessoryid equals this id.
 */
package com.dortedex.aam.admin.db.model.sub;

import com.dortedex.aam.admin.db.model.base.AamDevAccessoryBase;

import cz.nn.common.persistence.enums.EnumConverterBase;
import cz.nn.netspeaker.common.gen.enums.NetspkEAamAccessoryType;
import cz.nn.nnmapper.Assoc;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString(callSuper = true)
public class AamDevAccessory extends AamDevAccessoryBase {

    @Assoc(fkHere = "devid")
    protected AamDev device;

    @Assoc(fkThere = "accessoryid=id")
    protected AamDevAccessoryStat stat;

    @Assoc(fkThere = "accessoryid=id")
    protected List<AamDevAccessoryControl> controls = new ArrayList<>();

    @Assoc(fkThere = "accessoryid=id")
    protected List<AamZoneAccessory> zoneBinds = new ArrayList<>();

    public NetspkEAamAccessoryType getTypeEnum() {
        EnumConverterBase<NetspkEAamAccessoryType> enumConverterBase = new EnumConverterBase<NetspkEAamAccessoryType>(
                NetspkEAamAccessoryType.class);
        return enumConverterBase.convertToEntityAttribute(this.type);
    }

    /**
     * A null argument throws NullPointerException.
     */
    public void setTypeEnum(NetspkEAamAccessoryType typeEnum) {
        this.type = typeEnum.getCode();
    }
}
