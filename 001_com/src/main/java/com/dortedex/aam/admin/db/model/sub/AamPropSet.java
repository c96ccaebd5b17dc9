/*
 * Prop set model whose propSetSources are every set-source link with propsetid equal to this id,
 * starting as an empty list.
 */
package com.dortedex.aam.admin.db.model.sub;

import com.dortedex.aam.admin.db.model.base.AamPropSetBase;

import cz.nn.nnmapper.Assoc;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString(callSuper = true)
public class AamPropSet extends AamPropSetBase {

	@Assoc(fkThere = "propsetid=id")
	protected List<AamPropSetSource> propSetSources = new ArrayList<>();
}
