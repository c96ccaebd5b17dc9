/*
 * Colour mapping model that also carries the colour row it points to.
 */
package com.dortedex.aam.admin.db.model.sub;

import com.dortedex.aam.admin.db.model.base.AamColourMapBase;

import cz.nn.nnmapper.Assoc;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * objectid is a scheduler id or a calendar id, depending on type (NetspkEAamColouringType).
 */
@Getter
@Setter
@ToString(callSuper = true)
public class AamColourMap extends AamColourMapBase {

	/**
	 * Loaded by the mapper through this row's own colourid column.
	 */
	@Assoc(fkHere = "colourid")
	protected AamColour color;
}
