/*
 * Site model that loads its SITE prop, the prop whose objectid equals this site's id; Lombok adds
 * the accessors.
 */
package com.dortedex.aam.admin.db.model.sub;

import com.dortedex.aam.admin.db.model.base.AamSiteBase;

import cz.nn.nnmapper.Assoc;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString(callSuper = true)
public class AamSite extends AamSiteBase {

    /**
     * The SITE prop of the site (aam_prop.objecttype SITE).
     */
    @Assoc(fkThere = "objectid=id")
    protected AamProp aamProp;
}
