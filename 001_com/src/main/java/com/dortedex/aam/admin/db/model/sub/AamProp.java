/*
 * Prop model with its category links and source links, plus enum views over objecttype and enable.
 * objecttype is read through two getters that do the same conversion to NetspkEAamPropType. The
 * setters store getCode() of the given constant, so each throws NullPointerException on null.
 */
package com.dortedex.aam.admin.db.model.sub;

import com.dortedex.aam.admin.db.model.base.AamPropBase;

import cz.nn.common.persistence.enums.EnumConverterBase;
import cz.nn.netspeaker.common.gen.enums.NetspkEAamDefaultBool;
import cz.nn.netspeaker.common.gen.enums.NetspkEAamPropType;
import cz.nn.nnmapper.Assoc;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString(callSuper = true)
public class AamProp extends AamPropBase {

    /**
     * Every category link with propid equal to this id; unlike aamPropSource it starts as an empty
     * list.
     */
    @Assoc(fkThere = "propid=id")
    protected List<AamPropCategory> aamPropCategories = new ArrayList<>();

    /**
     * Sources linked to the prop. Left null until loaded.
     */
    @Assoc(fkThere = "propid=id")
    protected List<AamPropSource> aamPropSource;

    public NetspkEAamPropType getObjectTypeEnum() {
        EnumConverterBase<NetspkEAamPropType> enumConverterBase = new EnumConverterBase<NetspkEAamPropType>(
                NetspkEAamPropType.class);
        return enumConverterBase.convertToEntityAttribute(this.objecttype);
    }

    public void setObjecttypeEnum(NetspkEAamPropType objecttypeEnum) {
        this.objecttype = objecttypeEnum.getCode();
    }

    /**
     * Same result as getObjectTypeEnum, built with its own converter.
     */
    public NetspkEAamPropType getNetspkEAamPropType() {
        EnumConverterBase<NetspkEAamPropType> enumConverterBase = new EnumConverterBase<NetspkEAamPropType>(
                NetspkEAamPropType.class);
        return enumConverterBase.convertToEntityAttribute(this.objecttype);
    }

    /**
     * Maps the enable code through NetspkEAamDefaultBool, the enum AamPropSource also uses for
     * enable and mute.
     */
    public NetspkEAamDefaultBool getEnableEnum() {
        EnumConverterBase<NetspkEAamDefaultBool> enumConverterBase = new EnumConverterBase<NetspkEAamDefaultBool>(
                NetspkEAamDefaultBool.class);
        return enumConverterBase.convertToEntityAttribute(this.enable);
    }

    public void setEnableEnum(NetspkEAamDefaultBool enableEnum) {
        this.enable = enableEnum.getCode();
    }

    public void setCryptEnum(NetspkEAamPropType cryptEnum) {
        this.crypt = cryptEnum.getCode();
    }
}
