/*
 * Sink model with its device, status row and DEV_SINK prop loaded as associations, plus conversion
 * of the type code to NetspkEAamSinkType.
 */
package com.dortedex.aam.admin.db.model.sub;

import com.dortedex.aam.admin.db.model.base.AamDevSinkBase;

import cz.nn.common.persistence.enums.EnumConverterBase;
import cz.nn.netspeaker.common.gen.enums.NetspkEAamSinkType;
import cz.nn.nnmapper.Assoc;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString(callSuper = true)
public class AamDevSink extends AamDevSinkBase {

    @Assoc(fkHere = "devid")
    protected AamDev aamDev;

    /**
     * Matched by the other row's sinkid against this sink's id.
     */
    @Assoc(fkThere = "sinkid=id")
    protected AamDevSinkStat aamDevSinkStat;

    /**
     * The DEV_SINK prop of the sink.
     */
    @Assoc(fkThere = "objectid=id")
    protected AamProp aamProp;

    /**
     * Builds a new converter on each call and maps the stored type code to its constant.
     */
    public NetspkEAamSinkType getTypeEnum() {
        EnumConverterBase<NetspkEAamSinkType> enumConverterBase = new EnumConverterBase<NetspkEAamSinkType>(
                NetspkEAamSinkType.class);
        return enumConverterBase.convertToEntityAttribute(this.type);
    }

    /**
     * A null argument throws NullPointerException.
     */
    public void setTypeEnum(NetspkEAamSinkType typeEnum) {
        this.type = typeEnum.getCode();
    }
}
