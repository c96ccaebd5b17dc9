/*
 * Library item model with its owning library loaded through libraryid and a setter that stores an
 * AppEResultType as its code in result_type.
 */
package com.dortedex.aam.admin.db.model.sub;

import com.dortedex.aam.admin.db.model.base.AamLibraryItemBase;

import cz.nn.netspeaker.common.gen.enums.AppEResultType;
import cz.nn.nnmapper.Assoc;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString(callSuper = true)
public class AamLibraryItem extends AamLibraryItemBase {

	@Assoc(fkHere = "libraryid")
	protected AamLibrary aamLibrary;

	/**
	 * A null argument throws NullPointerException.
	 */
	public void setResultTypeEnum(AppEResultType resultType) {
		this.result_type = resultType.getCode();
	}
}
