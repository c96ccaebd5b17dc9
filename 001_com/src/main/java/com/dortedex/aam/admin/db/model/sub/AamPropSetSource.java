/*
 * Link model that places a prop source in a prop set, loading that source through its own
 * propsourceid column.
 */
package com.dortedex.aam.admin.db.model.sub;

import com.dortedex.aam.admin.db.model.base.AamPropSetSourceBase;

import cz.nn.nnmapper.Assoc;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString(callSuper = true)
public class AamPropSetSource extends AamPropSetSourceBase {

	@Assoc(fkHere = "propsourceid")
	protected AamPropSource aamPropSource;
}
