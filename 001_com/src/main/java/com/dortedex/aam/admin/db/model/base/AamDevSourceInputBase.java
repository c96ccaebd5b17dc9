/*
 * Mutable model of a device source input row, with Lombok accessors and toString; id is the
 * mapper's identity key, and each setting is a nullable wrapper.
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
public class AamDevSourceInputBase {
    @Id(type = IdType.IDENTITY)
    protected Integer id;
    protected Integer type;
    protected Integer gain;
    protected Boolean micpower;
    protected Boolean bridge;
    protected Integer mode;
    protected Boolean echocanceler;
}
