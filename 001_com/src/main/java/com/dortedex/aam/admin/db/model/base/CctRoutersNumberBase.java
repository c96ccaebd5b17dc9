/*
 * Belongs to a router (routerid). prefixnum is a String, so leading zeros in the number are kept,
 * and destType with destId name the target.
 */
package com.dortedex.aam.admin.db.model.base;

import cz.nn.nnmapper.Id;
import cz.nn.nnmapper.IdType;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * Columns of cct_routers_number: a phone number (prefixnum) and the object it dials.
 */
@Getter
@Setter
@ToString
public class CctRoutersNumberBase {

    @Id(type = IdType.IDENTITY)
    protected Integer id;
    protected Integer routerid;
    protected String prefixnum;
    protected Integer destType;
    protected Integer destId;
}
