package com.dortedex.aam.admin.db.model.base;

import cz.nn.nnmapper.Id;
import cz.nn.nnmapper.IdType;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@NoArgsConstructor
public class AamPropSetBase {
    @Id(type = IdType.IDENTITY)
    protected Integer id;
    protected Integer propid;
    protected Integer selector;
    /**
     * Primitive, so Lombok names the getter isEnable; a new set starts enabled.
     */
    protected boolean enable = true;
}
