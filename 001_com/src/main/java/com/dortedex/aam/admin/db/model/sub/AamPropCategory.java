/*
 * Link model between a prop and a category, loading both ends through its own propid and
 * categoryid columns.
 */
package com.dortedex.aam.admin.db.model.sub;

import com.dortedex.aam.admin.db.model.base.AamPropCategoryBase;

import cz.nn.nnmapper.Assoc;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString(callSuper = true)
public class AamPropCategory extends AamPropCategoryBase {

    @Assoc(fkHere = "categoryid")
    protected AamCategory aamCategory;

    @Assoc(fkHere = "propid")
    protected AamProp aamProp;
}
