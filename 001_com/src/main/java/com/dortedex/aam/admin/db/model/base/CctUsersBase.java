/*
 * Holds a telephony user's name and internal number. The number is a String, so leading zeros
 * survive.
 */
package com.dortedex.aam.admin.db.model.base;

import cz.nn.nnmapper.Id;
import cz.nn.nnmapper.IdType;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * Columns of cct_users: a telephony user, the target of paging sources and SIP clients.
 */
@Getter
@Setter
@ToString
public class CctUsersBase {

    @Id(type = IdType.IDENTITY)
    protected Integer id;
    protected String name;
    protected String internalnumber;
}
