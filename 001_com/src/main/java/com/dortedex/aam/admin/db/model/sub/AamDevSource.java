/*
 * Source model that loads its device, category, prop links and the type-specific table that propid
 * points to. The type code, read through getTypeEnum, decides which of the propid links is
 * meaningful, so the type tells which field to read. Each getTypeEnum call builds its own
 * converter.
 */
package com.dortedex.aam.admin.db.model.sub;

import com.dortedex.aam.admin.db.model.base.AamDevSourceBase;

import cz.nn.common.persistence.enums.EnumConverterBase;
import cz.nn.netspeaker.common.gen.enums.NetspkEAamSourceType;
import cz.nn.nnmapper.Assoc;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * propid points into a different table for each source type, so at most one of aamRtpSource,
 * mediaNetSource, aamPlaylist, cctUser and aamDevSourceInput is filled.
 */
@Getter
@Setter
@ToString(callSuper = true)
public class AamDevSource extends AamDevSourceBase {

	@Assoc(fkHere = "devid")
	protected AamDev aamDev;

	@Assoc(fkHere = "categoryid")
	protected AamCategory aamCategory;

	/**
	 * Every prop link whose sourceid equals this id; starts as an empty list so it can be iterated
	 * unloaded.
	 */
	@Assoc(fkThere = "sourceid=id")
	protected List<AamPropSource> aamPropSources = new ArrayList<>();

	@Assoc(fkHere = "propid")
	protected AamRtpSource aamRtpSource;

	@Assoc(fkHere = "propid")
	protected MediaNetSource mediaNetSource;

	@Assoc(fkHere = "propid")
	protected AamPlaylist aamPlaylist;

	@Assoc(fkHere = "propid")
	protected CctUsers cctUser;

	@Assoc(fkHere = "propid")
	protected AamDevSourceInput aamDevSourceInput;

	/**
	 * Builds a new converter on each call and returns the constant for the stored type code.
	 */
	public NetspkEAamSourceType getTypeEnum() {
		EnumConverterBase<NetspkEAamSourceType> enumConverterBase = new EnumConverterBase<NetspkEAamSourceType>(
				NetspkEAamSourceType.class);
		return enumConverterBase.convertToEntityAttribute(this.type);
	}

	/**
	 * A null argument throws NullPointerException.
	 */
	public void setTypeEnum(NetspkEAamSourceType typeEnum) {
		this.type = typeEnum.getCode();
	}
}
