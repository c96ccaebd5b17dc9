/*
 * Adds four single associated records to the scheduler record, plus enum views of its endtype and
 * type codes. Reads decode the stored code through a new EnumConverterBase on each call. Only
 * endtype has an enum setter, and that setter accepts null.
 */
package com.dortedex.aam.admin.db.model.sub;

import com.dortedex.aam.admin.db.model.base.DbItfSchedulersBase;

import cz.nn.common.persistence.enums.EnumConverterBase;
import cz.nn.netspeaker.common.gen.enums.DbitfESchedulerEndType;
import cz.nn.netspeaker.common.gen.enums.DbitfESchedulerType;
import cz.nn.nnmapper.Assoc;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString(callSuper = true)
public class DbItfSchedulers extends DbItfSchedulersBase {

	/**
	 * aamPropSource and aamPropSet share the same fkHere expression, extid=id.
	 */
	@Assoc(fkHere = "extid=id")
	private AamPropSource aamPropSource;
	
	@Assoc(fkThere = "objectid=id")
	private AamColourMap colourMap;

	@Assoc(fkHere = "extid=id")
	private AamPropSet aamPropSet;		

	@Assoc(fkHere = "id")
	private AamSchedEvent aamSchedEvent;	
	
	public DbitfESchedulerEndType getEndtypeEnum() {
		EnumConverterBase<DbitfESchedulerEndType> enumConverterBase = new EnumConverterBase<DbitfESchedulerEndType>(
				DbitfESchedulerEndType.class);
		return enumConverterBase.convertToEntityAttribute(this.endtype);
	}

	/**
	 * Null clears endtype instead of failing, so the end type can be unset. Any other value stores
	 * its getCode().
	 */
	public void setEndtypeEnum(DbitfESchedulerEndType statusEnum) {
		if (statusEnum == null) {
			this.endtype = null;
		} else {
			this.endtype = statusEnum.getCode();
		}		
	}

	public DbitfESchedulerType getTypeEnum() {
		EnumConverterBase<DbitfESchedulerType> enumConverterBase = new EnumConverterBase<DbitfESchedulerType>(
				DbitfESchedulerType.class);
		return enumConverterBase.convertToEntityAttribute(this.type);
	}
}
