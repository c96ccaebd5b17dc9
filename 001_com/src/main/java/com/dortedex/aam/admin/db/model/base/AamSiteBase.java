/*
 * Holds a site's name and enable3rdapi flag. The flag is a boxed Boolean, so an unset value reads
 * as null.
 */
package com.dortedex.aam.admin.db.model.base;

import cz.nn.nnmapper.Id;
import cz.nn.nnmapper.IdType;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * Columns of aam_site.
 */
@Getter
@Setter
@ToString
public class AamSiteBase {

    @Id(type = IdType.IDENTITY)
    protected Integer id;
    protected String name;
    protected Boolean enable3rdapi;
}
