/*
 * Maps one sec_users row with a key generated on insert; there is no password column, only
 * bcrypthash.
 */
package com.dortedex.aam.admin.db.model.base;

import cz.nn.nnmapper.Id;
import cz.nn.nnmapper.IdType;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * Columns of sec_users: a login with its bcrypt hash. ownerType {SecEUserOwnerType} and ownerId
 * name the object that owns the account (the site, a SIP stack user); both null for a separate
 * user.
 */
@Getter
@Setter
@ToString
public class SecUsersBase {

    @Id(type = IdType.IDENTITY)
    protected Integer id;
    protected String login;
    protected String name;
    protected String bcrypthash;
    protected Integer defaultroleid;
    protected String email;
    protected String externalid;
    protected String language;
    protected Integer ownerType;
    protected Integer ownerId;
    /**
     * Primitive, so a newly built object starts unverified (false) until set.
     */
    protected boolean verified;
}
