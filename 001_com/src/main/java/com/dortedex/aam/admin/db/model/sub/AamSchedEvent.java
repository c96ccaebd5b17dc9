/*
 * Schedule event model that exposes its mode code as a NetspkEAamSchedMode.
 */
package com.dortedex.aam.admin.db.model.sub;

import com.dortedex.aam.admin.db.model.base.AamSchedEventBase;

import cz.nn.common.persistence.enums.EnumConverterBase;
import cz.nn.netspeaker.common.gen.enums.NetspkEAamSchedMode;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString(callSuper = true)
public class AamSchedEvent extends AamSchedEventBase {

	/**
	 * Builds a new converter on each call; there is no enum setter, so mode is written as the raw
	 * code.
	 */
	public NetspkEAamSchedMode getModeEnum() {
		EnumConverterBase<NetspkEAamSchedMode> enumConverterBase = new EnumConverterBase<NetspkEAamSchedMode>(
				NetspkEAamSchedMode.class);
		return enumConverterBase.convertToEntityAttribute(this.mode);
	}
}
