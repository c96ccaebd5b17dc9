/*
 * Holds one prop-and-category pair (propid, categoryid) under an identity key and has no other
 * columns.
 */
package com.dortedex.aam.admin.db.model.base;

import cz.nn.nnmapper.Id;
import cz.nn.nnmapper.IdType;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * Columns of aam_prop_category_stat, filled by the audio engine.
 */
@Getter
@Setter
@ToString
public class AamPropCategoryStatBase {

    @Id(type = IdType.IDENTITY)
    protected Integer id;
    protected Integer propid;
    protected Integer categoryid;
}
