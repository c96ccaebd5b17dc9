/*
 * Accessory status model that exposes its stored state code as a NetspkEAamAccessoryState; there
 * is no enum setter, so writes go through the plain state field.
 */
package com.dortedex.aam.admin.db.model.sub;

import com.dortedex.aam.admin.db.model.base.AamDevAccessoryStatBase;

import cz.nn.common.persistence.enums.EnumConverterBase;
import cz.nn.netspeaker.common.gen.enums.NetspkEAamAccessoryState;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString(callSuper = true)
public class AamDevAccessoryStat extends AamDevAccessoryStatBase {

    /**
     * Builds a new converter on each call.
     */
    public NetspkEAamAccessoryState getStateEnum() {
        EnumConverterBase<NetspkEAamAccessoryState> enumConverterBase = new EnumConverterBase<NetspkEAamAccessoryState>(
                NetspkEAamAccessoryState.class);
        return enumConverterBase.convertToEntityAttribute(this.state);
    }
}
