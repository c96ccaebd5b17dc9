/*
 * Read model for the aam_dev_all view that converts the type and status codes into
 * NetspkEAamDevType and NetspkEAamStatus. Its base class comes from the web controller package
 * rather than the model base package. Only getters are given for the enum forms, so type and
 * status are written as raw codes.
 */
package com.dortedex.aam.admin.db.model.sub;

import com.dortedex.aam.admin.apiweb.v1.controller.device.AamDevAllBase;

import cz.nn.common.persistence.enums.EnumConverterBase;
import cz.nn.netspeaker.common.gen.enums.NetspkEAamDevType;
import cz.nn.netspeaker.common.gen.enums.NetspkEAamStatus;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * A discovered or assigned device: the discovery row joined with its aam_dev row (view
 * aam_dev_all).
 */
@Getter
@Setter
@ToString(callSuper = true)
public class AamDevAll extends AamDevAllBase {

    public NetspkEAamDevType getTypeEnum() {
        EnumConverterBase<NetspkEAamDevType> enumConverterBase = new EnumConverterBase<NetspkEAamDevType>(
                NetspkEAamDevType.class);
        return enumConverterBase.convertToEntityAttribute(this.type);
    }

    public NetspkEAamStatus getStatusEnum() {
        EnumConverterBase<NetspkEAamStatus> enumConverterBase = new EnumConverterBase<NetspkEAamStatus>(
                NetspkEAamStatus.class);
        return enumConverterBase.convertToEntityAttribute(this.status);
    }
}
