/*
 * Session model that loads the source and prop it refers to through its own sourceid and propid
 * columns, and exposes ownertype and status as enums. Both enum views are read-only, so those
 * columns are written as raw codes.
 */
package com.dortedex.aam.admin.db.model.sub;

import com.dortedex.aam.admin.db.model.base.AamSessionBase;

import cz.nn.common.persistence.enums.EnumConverterBase;
import cz.nn.netspeaker.common.gen.enums.NetspkEAamSessionOwnerType;
import cz.nn.netspeaker.common.gen.enums.NetspkEAamSourceStatus;
import cz.nn.nnmapper.Assoc;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString(callSuper = true)
public class AamSession extends AamSessionBase {

    @Assoc(fkHere = "sourceid")
    protected AamDevSource aamDevSource;

    @Assoc(fkHere = "propid")
    protected AamProp aamProp;

    /**
     * Maps ownertype to NetspkEAamSessionOwnerType with a converter built on each call.
     */
    public NetspkEAamSessionOwnerType getOwnerTypeEnum() {
        EnumConverterBase<NetspkEAamSessionOwnerType> enumConverterBase = new EnumConverterBase<NetspkEAamSessionOwnerType>(
                NetspkEAamSessionOwnerType.class);
        return enumConverterBase.convertToEntityAttribute(this.ownertype);
    }

    /**
     * Maps the status code to NetspkEAamSourceStatus, again with a converter built per call.
     */
    public NetspkEAamSourceStatus getStatusEnum() {
        EnumConverterBase<NetspkEAamSourceStatus> enumConverterBase = new EnumConverterBase<NetspkEAamSourceStatus>(
                NetspkEAamSourceStatus.class);
        return enumConverterBase.convertToEntityAttribute(this.status);
    }
}
