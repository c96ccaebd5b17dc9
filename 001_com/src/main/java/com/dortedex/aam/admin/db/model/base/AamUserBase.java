/*
 * Keeps secuserid as a nullable Integer and sid as a String, so which of the two is set tells the
 * kind of account.
 */
package com.dortedex.aam.admin.db.model.base;

import cz.nn.nnmapper.Id;
import cz.nn.nnmapper.IdType;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * Columns of aam_user: a user who signed in, either a local account (secuserid) or an operating
 * system account (sid).
 */
@Getter
@Setter
@ToString
public class AamUserBase {

    @Id(type = IdType.IDENTITY)
    protected Integer id;
    protected String name;
    protected Integer secuserid;
    protected String sid;
}
