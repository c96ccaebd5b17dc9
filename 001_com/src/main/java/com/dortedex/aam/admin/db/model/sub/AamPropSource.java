/*
 * Prop source link model that joins a source and a prop, carries the accessory controls aimed at
 * it, and reads enable and mute as NetspkEAamDefaultBool.
 */
package com.dortedex.aam.admin.db.model.sub;

import com.dortedex.aam.admin.db.model.base.AamPropSourceBase;

import cz.nn.common.persistence.enums.EnumConverterBase;
import cz.nn.netspeaker.common.gen.enums.NetspkEAamDefaultBool;
import cz.nn.nnmapper.Assoc;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString(callSuper = true)
public class AamPropSource extends AamPropSourceBase {

	/**
	 * One shared converter for both enable and mute, built once when the class loads instead of on
	 * each call.
	 */
	private static final EnumConverterBase<NetspkEAamDefaultBool> defaultBoolBase = new EnumConverterBase<NetspkEAamDefaultBool>(
			NetspkEAamDefaultBool.class);

	@Assoc(fkHere = "sourceid")
	protected AamDevSource source;

	@Assoc(fkHere = "propid")
	protected AamProp aamProp;

	/**
	 * Controls whose targetid equals this id; starts as an empty list so it can be iterated before
	 * loading.
	 */
	@Assoc(fkThere = "targetid=id")
	protected List<AamDevAccessoryControl> aamDevAccessoryControls = new ArrayList<>();

	public NetspkEAamDefaultBool getEnableEnum() {
		return defaultBoolBase.convertToEntityAttribute(this.enable);
	}

	/**
	 * A null argument throws NullPointerException; the same holds for setMuteEnum.
	 */
	public void setEnableEnum(NetspkEAamDefaultBool enableEnum) {
		this.enable = enableEnum.getCode();
	}

	/**
	 * Reads mute with the shared converter, like getEnableEnum.
	 */
	public NetspkEAamDefaultBool getMuteEnum() {
		return defaultBoolBase.convertToEntityAttribute(this.mute);
	}

	public void setMuteEnum(NetspkEAamDefaultBool muteEnum) {
		this.mute = muteEnum.getCode();
	}
}
