/*
 * Adds to the base record three list associations (sinks, accessories, sources), two single
 * associated records, and enum views of the inherited type and status codes. Each getter decodes
 * the stored code through a new EnumConverterBase, and each setter stores the enum's getCode().
 */
package com.dortedex.aam.admin.db.model.sub;

import com.dortedex.aam.admin.db.model.base.AamDevBase;

import cz.nn.common.persistence.enums.EnumConverterBase;
import cz.nn.netspeaker.common.gen.enums.DevEType;
import cz.nn.netspeaker.common.gen.enums.NetspkEAamDevType;
import cz.nn.netspeaker.common.gen.enums.NetspkEAamStatus;
import cz.nn.nnmapper.Assoc;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString(callSuper = true)
public class AamDev extends AamDevBase {

	/**
	 * The three list associations start as empty ArrayLists, so their Lombok getters return an
	 * empty list rather than null until a setter replaces the list.
	 */
	@Assoc(fkThere = "devid=id")
	protected List<AamDevSink> devSinks = new ArrayList<>();

	@Assoc(fkThere = "stringid=stringid")
	protected AamDisDev aamDisDev;

	@Assoc(fkHere = "sipuserid")
	protected SipStackUsers sipStackUser;

	@Assoc(fkThere = "devid=id")
	protected List<AamDevAccessory> devAccessories = new ArrayList<>();

	@Assoc(fkThere = "devid=id")
	protected List<AamDevSource> devSources = new ArrayList<>();

	public DevEType getTypeEnum() {
		EnumConverterBase<DevEType> enumConverterBase = new EnumConverterBase<DevEType>(
				DevEType.class);
		return enumConverterBase.convertToEntityAttribute(this.type);
	}

	/**
	 * A null argument throws NullPointerException because getCode() is called without a check. The
	 * getter decodes type as DevEType, not as NetspkEAamDevType.
	 */
	public void setTypeEnum(NetspkEAamDevType typeEnum) {
		this.type = typeEnum.getCode();
	}
	
	public NetspkEAamStatus getStatusEnum() {
		EnumConverterBase<NetspkEAamStatus> enumConverterBase = new EnumConverterBase<NetspkEAamStatus>(
				NetspkEAamStatus.class);
		return enumConverterBase.convertToEntityAttribute(this.status);
	}

	public void setStatusEnum(NetspkEAamStatus statusEnum) {
		this.status = statusEnum.getCode();
	}
	
}
