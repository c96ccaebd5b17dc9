/*
 * Library model that exposes its category code as a NetspkEAamSourceCategory, the same enum
 * AamCategory uses for its type.
 */
package com.dortedex.aam.admin.db.model.sub;

import com.dortedex.aam.admin.db.model.base.AamLibraryBase;

import cz.nn.common.persistence.enums.EnumConverterBase;
import cz.nn.netspeaker.common.gen.enums.NetspkEAamSourceCategory;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString(callSuper = true)
public class AamLibrary extends AamLibraryBase {

	/**
	 * Read-only enum view: there is no matching setter, so category is written as the raw code.
	 */
	public NetspkEAamSourceCategory getCategoryEnum() {
		EnumConverterBase<NetspkEAamSourceCategory> enumConverterBase = new EnumConverterBase<NetspkEAamSourceCategory>(
				NetspkEAamSourceCategory.class);
		return enumConverterBase.convertToEntityAttribute(this.category);
	}
}
