package com.dortedex.aam.admin.db.model.base;

import cz.nn.nnmapper.Id;
import cz.nn.nnmapper.IdType;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * Columns of sec_role_maps: gives role roleid to a local user (userid) or to an operating system
 * user or group (sid).
 */
@Getter
@Setter
@ToString
public class SecRoleMapsBase {

    @Id(type = IdType.IDENTITY)
    protected Integer id;
    protected Integer roleid;
    protected Integer userid;
    protected String sid;
}
