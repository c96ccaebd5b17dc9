/*
 * Category model that converts its stored type code to and from NetspkEAamSourceCategory.
 */
package com.dortedex.aam.admin.db.model.sub;

import com.dortedex.aam.admin.db.model.base.AamCategoryBase;

import cz.nn.common.persistence.enums.EnumConverterBase;
import cz.nn.netspeaker.common.gen.enums.NetspkEAamSourceCategory;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString(callSuper = true)
public class AamCategory extends AamCategoryBase {

    /**
     * Builds a new converter on each call and maps the stored type code to its constant.
     */
    public NetspkEAamSourceCategory getTypeEnum() {
        EnumConverterBase<NetspkEAamSourceCategory> enumConverterBase = new EnumConverterBase<NetspkEAamSourceCategory>(
                NetspkEAamSourceCategory.class);
        return enumConverterBase.convertToEntityAttribute(this.type);
    }

    /**
     * Stores the constant's code; a null argument throws NullPointerException.
     */
    public void setTypeEnum(NetspkEAamSourceCategory typeEnum) {
        this.type = typeEnum.getCode();
    }
}
