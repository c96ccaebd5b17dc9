/*
 * Input source model holding type and mode codes with enum views; the two pairs work alike, each
 * getter building a fresh converter and each setter storing the constant's code.
 */
package com.dortedex.aam.admin.db.model.sub;

import com.dortedex.aam.admin.db.model.base.AamDevSourceInputBase;

import cz.nn.common.persistence.enums.EnumConverterBase;
import cz.nn.netspeaker.common.gen.enums.NetspkEAamInputMode;
import cz.nn.netspeaker.common.gen.enums.NetspkEAamInputType;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString(callSuper = true)
public class AamDevSourceInput extends AamDevSourceInputBase {

	/**
	 * Maps the stored type code to its NetspkEAamInputType constant.
	 */
	public NetspkEAamInputType getTypeEnum() {
		EnumConverterBase<NetspkEAamInputType> enumConverterBase = new EnumConverterBase<NetspkEAamInputType>(
				NetspkEAamInputType.class);
		return enumConverterBase.convertToEntityAttribute(this.type);
	}

	/**
	 * A null argument clears the type, since the bridge JSON may leave the input type out.
	 */
	public void setTypeEnum(NetspkEAamInputType typeEnum) {
		this.type = typeEnum == null ? null : typeEnum.getCode();
	}

	/**
	 * Reads mode the same way getTypeEnum reads type.
	 */
	public NetspkEAamInputMode getModeEnum() {
		EnumConverterBase<NetspkEAamInputMode> enumConverterBase = new EnumConverterBase<NetspkEAamInputMode>(
				NetspkEAamInputMode.class);
		return enumConverterBase.convertToEntityAttribute(this.mode);
	}

	/**
	 * Null clears the mode as well, leaving mode null rather than a default code.
	 */
	public void setModeEnum(NetspkEAamInputMode modeEnum) {
		this.mode = modeEnum == null ? null : modeEnum.getCode();
	}
}
