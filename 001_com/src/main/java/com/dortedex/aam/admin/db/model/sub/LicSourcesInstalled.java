/*
 * Installed licence source row whose numeric state converts to LicEState, through a converter
 * shared by every instance.
 */
package com.dortedex.aam.admin.db.model.sub;

import com.dortedex.aam.admin.db.model.base.LicSourcesInstalledBase;

import cz.nn.common.persistence.enums.EnumConverterBase;
import cz.nn.netspeaker.common.gen.enums.LicEState;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString(callSuper = true)
public class LicSourcesInstalled extends LicSourcesInstalledBase {

    /**
     * Built once when the class loads and shared across calls, instead of being created on each
     * call as in AamZone.
     */
    private static final EnumConverterBase<LicEState> licEStateBase = new EnumConverterBase<LicEState>(LicEState.class);

    /**
     * Null when state is null or has no matching constant.
     */
    public LicEState getStateEnum() {
        return licEStateBase.convertToEntityAttribute(this.state);
    }
}
