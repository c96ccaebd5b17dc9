/*
 * Adds to the base record one associated AamDev and an enum view of the raw type code. Reads
 * decode the code through a new EnumConverterBase on each call.
 */
package com.dortedex.aam.admin.db.model.sub;

import com.dortedex.aam.admin.db.model.base.AamDisDevBase;

import cz.nn.common.persistence.enums.EnumConverterBase;
import cz.nn.netspeaker.common.gen.enums.NetspkEAamDevType;
import cz.nn.nnmapper.Assoc;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString(callSuper = true)
public class AamDisDev extends AamDisDevBase {

	@Assoc(value = "stringid")
	private AamDev aamDev;
	

	public NetspkEAamDevType getTypeEnum() {
		EnumConverterBase<NetspkEAamDevType> enumConverterBase = new EnumConverterBase<NetspkEAamDevType>(
				NetspkEAamDevType.class);
		return enumConverterBase.convertToEntityAttribute(this.type);
	}

	/**
	 * A null argument throws NullPointerException from getCode().
	 */
	public void setTypeEnum(NetspkEAamDevType typeEnum) {
		this.type = typeEnum.getCode();
	}

}
