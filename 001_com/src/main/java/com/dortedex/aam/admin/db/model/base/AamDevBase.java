/*
 * Holds one device row as mutable fields, with Lombok generating getters, setters and toString;
 * every field is an object type, so any of them can be null.
 */
package com.dortedex.aam.admin.db.model.base;

import cz.nn.nnmapper.Id;
import cz.nn.nnmapper.IdType;

import java.util.UUID;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
public class AamDevBase {

    @Id(type = IdType.IDENTITY)
    protected Integer id;
    protected Boolean enable;
    protected Boolean leader;
    protected String name;
    protected Integer siteid;
    protected Integer status;
    protected String stringid;
    protected UUID uuid;
    protected Integer type;
    protected Integer sipuserid;
}
