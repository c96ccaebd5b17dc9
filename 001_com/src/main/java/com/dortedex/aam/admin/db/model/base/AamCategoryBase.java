/*
 * Carries a category's identity key and its type code as nullable Integers, exposed through Lombok
 * accessors and toString.
 */
package com.dortedex.aam.admin.db.model.base;

import cz.nn.nnmapper.Id;
import cz.nn.nnmapper.IdType;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * Columns of aam_category: one row per source category.
 */
@Getter
@Setter
@ToString
public class AamCategoryBase {

    @Id(type = IdType.IDENTITY)
    protected Integer id;
    protected Integer type;
}
