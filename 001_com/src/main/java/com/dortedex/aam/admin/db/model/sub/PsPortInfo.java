/*
 * Port information row whose stateattr code is exposed as a PsPortStateAttr constant through a
 * converter shared by all instances.
 */
package com.dortedex.aam.admin.db.model.sub;

import com.dortedex.aam.admin.db.model.base.PsPortInfoBase;

import cz.nn.common.persistence.enums.EnumConverterBase;
import cz.nn.netspeaker.common.gen.enums.PsPortStateAttr;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString(callSuper = true)
public class PsPortInfo extends PsPortInfoBase {

    /**
     * One converter, built at class load, serves every getStateattrEnum call instead of a new one
     * per call.
     */
    private static final EnumConverterBase<PsPortStateAttr> psPortStateAttrBase = new EnumConverterBase<PsPortStateAttr>(
            PsPortStateAttr.class);

    /**
     * Null when stateattr is null or has no matching constant.
     */
    public PsPortStateAttr getStateattrEnum() {
        return psPortStateAttrBase.convertToEntityAttribute(this.stateattr);
    }
}
