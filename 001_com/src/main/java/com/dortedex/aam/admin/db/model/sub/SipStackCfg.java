/*
 * SIP stack configuration row with its virtual address, joined by matching this row's port to the
 * other row's virtaddr rather than by an id. The type setter stores only the enum's code.
 */
package com.dortedex.aam.admin.db.model.sub;

import com.dortedex.aam.admin.db.model.base.SipStackCfgBase;

import cz.nn.netspeaker.common.gen.enums.SipStackECfgType;
import cz.nn.nnmapper.Assoc;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString(callSuper = true)
public class SipStackCfg extends SipStackCfgBase {

    /**
     * The virtual address row of the SIP server; its virtaddr equals port.
     */
    @Assoc(fkHere = "port=virtaddr")
    protected PsVirtAddr psVirtAddr;

    /**
     * A null argument throws NullPointerException.
     */
    public void setTypeEnum(SipStackECfgType typeEnum) {
        this.type = typeEnum.getCode();
    }
}
