/*
 * Stores the text of one text source under an identity key.
 */
package com.dortedex.aam.admin.db.model.base;

import cz.nn.nnmapper.Id;
import cz.nn.nnmapper.IdType;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
public class AamTextSourceBase {

    @Id(type = IdType.IDENTITY)
    protected Integer id;
    protected String text;
}
